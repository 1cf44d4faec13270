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
    // An Unreadable request makes no API call, so it goes straight to the success path below.
    val result = runCatching {
        when (request) {
            is DestinationActivity.PairRequest.Scanned -> Api.approvePairingSession(token, deviceId, request.token)
            is DestinationActivity.PairRequest.Typed -> Api.approvePairingByCode(token, deviceId, request.code)
            is DestinationActivity.PairRequest.Unreadable -> Unit
        }
    }
    result.onSuccess {
        // Recreating the activity rebuilds its views after the approval message is shown.
        say(getString(R.string.pair_approved)); recreate()
    }
    result.onFailure { say(pairErrorText(it), error = true) }
}
