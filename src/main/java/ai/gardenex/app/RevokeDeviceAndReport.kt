package ai.gardenex.app

/** Revoke the selected device, then refresh, or report the error. */
internal suspend fun DestinationActivity.revokeDeviceAndReport(token: String, own: String, device: Api.Device) {
    // Any failure is caught and reported; only success recreates the screen.
    runCatching { Api.revokeDevice(token, own, device.id) }
        .onSuccess { say(getString(R.string.revoke_removed)); recreate() }
        .onFailure { say(getString(R.string.revoke_error), error = true) }
}
