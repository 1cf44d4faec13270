package ai.gardenex.app

import com.wireguard.android.backend.Tunnel

/** The app's single WireGuard tunnel; keeps the last state the backend reported. */
class UvpnTunnel : Tunnel {
    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = "uvpn"

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
