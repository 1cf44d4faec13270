package ai.gardenex.app

/** Disconnects the tunnel after an unexpected disconnect, ignoring failures. */
internal suspend fun cleanupAfterUnexpectedDisconnect() {
    // runCatching catches any Throwable from disconnect, so this function does not throw.
    runCatching { TunnelManager.disconnect() }
}
