package ai.gardenex.app

/**
 * Approve a pairing request. Success reports the approval and recreates the
 * activity; failure shows the error.
 */
suspend fun DestinationActivity.runApprovePairing(
    request: DestinationActivity.PairRequest,
    token: String,
    deviceId: String,
) {
    // An Unreadable request has nothing to approve, so it fails and shows the invalid-code error.
    val result = runCatching {
        when (request) {
            is DestinationActivity.PairRequest.Scanned -> Api.approvePairingSession(token, deviceId, request.token)
            is DestinationActivity.PairRequest.Typed -> Api.approvePairingByCode(token, deviceId, request.code)
            is DestinationActivity.PairRequest.Unreadable -> error("unreadable pairing request")
        }
    }
    result.onSuccess {
        // Recreating the activity rebuilds its views after the approval message is shown.
        say(getString(R.string.pair_approved)); recreate()
    }
    result.onFailure { say(pairErrorText(it), error = true) }
}
