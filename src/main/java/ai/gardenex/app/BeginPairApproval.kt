package ai.gardenex.app

/**
 * Begin approving a scanned pairing request. Looks up the session for the
 * scanned token, then offers the approval for it.
 */
suspend fun DestinationActivity.runBeginPairApproval(
    token: String,
    deviceId: String,
    request: DestinationActivity.PairRequest,
) {
    val result = runCatching {
        // The cast sits inside runCatching, so a request that is not Scanned is reported below as
        // a pairing error.
        Api.pairingSession(token, deviceId, (request as DestinationActivity.PairRequest.Scanned).token)
    }
    result.onSuccess { session -> offerApproval(request as DestinationActivity.PairRequest.Scanned, session) }
    result.onFailure { say(pairErrorText(it), error = true) }
}
