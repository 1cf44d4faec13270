package ai.gardenex.app

import com.wireguard.android.backend.Tunnel

/**
 * Counts checks where the tunnel is down or has no handshake within 180 seconds; keeps monitoring
 * while the tunnel is up and fewer than two checks failed, otherwise reports the connection as lost.
 */
internal suspend fun MainActivity.checkTunnelHealth() {
    val handshake = if (TunnelManager.currentState() == Tunnel.State.UP) TunnelManager.lastHandshakeSeconds() else null
    // A healthy check resets the count, so two failures in a row are needed.
    if (handshake != null && handshake <= 180L) {
        monitorFailures = 0
    } else {
        monitorFailures += 1
    }
    // State is read again, so a tunnel that is down now counts as lost whatever the count.
    if (monitorFailures < 2 && TunnelManager.currentState() == Tunnel.State.UP) {
        scheduleTunnelMonitor()
    } else {
        unexpectedDisconnect(getString(R.string.connection_lost))
    }
}
