package ai.gardenex.app

/** Disconnects the tunnel after the physical network is lost, ignoring failures. */
internal suspend fun disconnectAfterPhysicalNetworkLost() {
    // Failures are swallowed, so callers cannot tell whether the tunnel stopped.
    runCatching { TunnelManager.disconnect() }
}
