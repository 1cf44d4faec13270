package ai.gardenex.app

/** Switches to the latest requested location, starting over when a newer request has replaced it. */
internal suspend fun MainActivity.runLocationSwitch(requestGeneration: Long) {
    // Local copy, so a superseded pass can advance and retry with the newest request.
    var generation = requestGeneration
    while (true) {
        val request = locationSwitches.latest() ?: return
        // Set before tearing down, so the disconnect below counts as user-requested.
        userRequestedDisconnect = true
        currentPick = null
        sessionClock.reset()
        store.sessionStartedElapsedRealtime = 0L
        stopLeaseRenewal()
        clock.removeCallbacks(tunnelMonitor)
        renderVisualState(ConnectionVisualState.SWITCHING)
        UvpnForegroundService.showSwitching(this@runLocationSwitch)
        // A failed disconnect is ignored; the switch still goes on to release the tunnel.
        runCatching { TunnelManager.disconnect() }
        try {
            // Release the old tunnel before pinning and connecting to the new location.
            Api.releaseTunnel(store.deviceToken!!, store.deviceId!!, locationSwitchReleaseReason(failed = false))
            // A newer request arrived during the release, so loop again instead of pinning this
            // one.
            if (!locationSwitches.isLatest(generation)) {
                generation += 1
                continue
            }
            store.pinnedGateway = request.locationId
            refreshSelectedLocationFromStore()
            locationSwitches.complete(generation)
            doConnect()
            return
        } catch (e: Exception) {
            // Falls through to the failure path below.
        }
        // On failure, disconnect again, release the tunnel and report the switch as failed.
        runCatching { TunnelManager.disconnect() }
        runCatching { Api.releaseTunnel(store.deviceToken!!, store.deviceId!!, locationSwitchReleaseReason(failed = true)) }
        // Failure is reported only for the newest request; superseded ones loop again.
        if (!locationSwitches.isLatest(generation)) {
            generation += 1
            continue
        }
        locationSwitches.complete(generation)
        manualSwitchInFlight = false
        UvpnForegroundService.showConnectionLost(this@runLocationSwitch)
        renderVisualState(ConnectionVisualState.ERROR, getString(R.string.error_switch_failed))
        return
    }
}
