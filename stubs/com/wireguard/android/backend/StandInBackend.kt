// Stand-in for the WireGuard GoBackend, used by the start and the tests.
package com.wireguard.android.backend

import com.wireguard.config.Config

/**
 * [GoBackend] needs Android's native WireGuard library, which a plain JVM lacks. Like GoBackend,
 * this holds at most one tunnel up, raised from the [Config] it is given, and tells the tunnel of
 * each change. While a tunnel is up its peers report a handshake made just now, unless
 * [handshakes] is false. It lives in this package because only it can fill [Statistics].
 */
class StandInBackend : Backend {
    /** When false, peers of an up tunnel report no handshake (latest handshake 0). */
    @Volatile
    var handshakes = true

    private var current: Tunnel? = null
    private var currentConfig: Config? = null

    @Synchronized
    override fun getRunningTunnelNames(): Set<String> = setOfNotNull(current?.name)

    @Synchronized
    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel === current) Tunnel.State.UP else Tunnel.State.DOWN

    @Synchronized
    override fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        val config = currentConfig
        if (tunnel !== current || config == null) return stats
        val handshake = if (handshakes) System.currentTimeMillis() else 0L
        // Sent and received byte counts are always 0 here, while GoBackend reports the tunnel's
        // real counters.
        config.peers.forEach { stats.add(it.publicKey, 0L, 0L, handshake) }
        return stats
    }

    /**
     * A fixed string, where GoBackend returns the version of its native library.
     */
    override fun getVersion(): String = "stand-in"

    /**
     * Both this and isLockdownEnabled always give false here, where GoBackend asks its running
     * VpnService on API 29 and up.
     */
    override fun isAlwaysOn(): Boolean = false

    override fun isLockdownEnabled(): Boolean = false

    /**
     * Follows GoBackend: TOGGLE flips the tunnel's state, raising a tunnel first lowers any other,
     * and UP without a config throws [BackendException] (TUNNEL_MISSING_CONFIG).
     */
    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val original = getState(tunnel)
        val target = if (state == Tunnel.State.TOGGLE) {
            if (original == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (target == original && tunnel === current && config === currentConfig) return original
        if (target == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            current?.let { lower(it) }
            current = tunnel
            currentConfig = config
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (tunnel === current) {
            lower(tunnel)
        }
        return getState(tunnel)
    }

    /** Takes [tunnel] down underneath the app, as when the system revokes the VPN. */
    @Synchronized
    fun dropTunnel(tunnel: Tunnel) {
        if (tunnel === current) lower(tunnel)
    }

    /** Takes down whatever tunnel is up. */
    @Synchronized
    fun dropAll() {
        current?.let { lower(it) }
    }

    private fun lower(tunnel: Tunnel) {
        current = null
        currentConfig = null
        tunnel.onStateChange(Tunnel.State.DOWN)
    }
}
