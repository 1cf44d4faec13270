/*
 * Keeps one process-wide WireGuard backend and tunnel object, so init must run before connect,
 * disconnect or the handshake helpers touch the lateinit fields. ensureKeys persists a device
 * keypair once. buildConfig turns the stored private key, assigned IP and chosen gateway into a
 * full-tunnel config. connect starts the foreground service and then raises the tunnel; disconnect
 * lowers it and stops the service. The handshake helpers read the first peer's statistics.
 */
package ai.gardenex.app

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.KeyPair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Owns the WireGuard backend and the app's single tunnel, built from the
 * stored device keys and the picked gateway.
 */
object TunnelManager {
    private const val TAG = "uvpn.tunnel"

    // Full tunnel: all IPv4 and IPv6 traffic goes through the peer.
    const val ALL_TRAFFIC = "0.0.0.0/0, ::/0"

    lateinit var appContext: Context
    lateinit var backend: Backend
    val tunnel = UvpnTunnel()

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        // Repeated init calls keep the existing backend and its tunnel state instead of creating a
        // second GoBackend.
        if (!::backend.isInitialized) backend = GoBackend(appContext)
    }

    /** Idempotent: generates the keypair once, persists it, returns the pubkey. */
    fun ensureKeys(store: Store): String {
        val existingPub = store.publicKey
        // Both keys must be stored; if only one is present, a fresh pair overwrites both.
        if (existingPub != null && store.privateKey != null) return existingPub
        val kp = KeyPair()
        store.privateKey = kp.privateKey.toBase64()
        store.publicKey = kp.publicKey.toBase64()
        Log.i(TAG, "generated a new device keypair")
        return kp.publicKey.toBase64()
    }

    /**
     * Throws NullPointerException if ensureKeys has not stored a private key or no assigned IP has
     * been stored.
     */
    private fun buildConfig(store: Store, gw: Api.GatewayPick): Config =
        buildConfig(store.privateKey!!, store.assignedIp!!, gw)

    internal fun buildConfig(privateKey: String, assignedIp: String, gw: Api.GatewayPick): Config {
        val iface = Interface.Builder()
            .parsePrivateKey(privateKey)
            .parseAddresses("$assignedIp/32")
            .parseDnsServers(gw.dns)
            .build()
        val peer = Peer.Builder()
            .parsePublicKey(gw.publicKey)
            .parseEndpoint(gw.endpoint)
            .parseAllowedIPs(ALL_TRAFFIC)
            .setPersistentKeepalive(25)
            .build()
        return Config.Builder().setInterface(iface).addPeer(peer).build()
    }

    /** Brings the tunnel up: foreground service first, then the peer. */
    suspend fun connect(store: Store, gw: Api.GatewayPick): Tunnel.State =
        withContext(Dispatchers.IO) {
            val service = Intent(appContext, UvpnForegroundService::class.java)
            ContextCompat.startForegroundService(appContext, service)
            backend.setState(tunnel, Tunnel.State.UP, buildConfig(store, gw))
        }

    suspend fun disconnect(): Tunnel.State =
        withContext(Dispatchers.IO) {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null)
            } finally {
                // Running in finally stops the service even when setState throws.
                appContext.stopService(Intent(appContext, UvpnForegroundService::class.java))
            }
        }

    /**
     * Reports DOWN before init has run, rather than throwing on the uninitialized backend.
     */
    fun currentState(): Tunnel.State =
        if (::backend.isInitialized) backend.getState(tunnel) else Tunnel.State.DOWN

    /** Seconds since the gateway's last completed handshake, or null. */
    fun lastHandshakeSeconds(): Long? = try {
        val stats = backend.getStatistics(tunnel)
        val key = stats.peers().firstOrNull()
        // A missing peer and a zero timestamp both become 0 and then null. A handshake 30,500 ms
        // ago yields 30, because integer division truncates.
        val hs = key?.let { stats.peer(it)?.latestHandshakeEpochMillis() } ?: 0L
        if (hs <= 0L) null else (System.currentTimeMillis() - hs) / 1000
    } catch (e: Exception) {
        null
    }

    /**
     * Waits for a handshake no older than two seconds before the call,
     * polling every 250 ms; returns false once the timeout passes.
     */
    suspend fun awaitFreshHandshake(timeoutMillis: Long = 15_000): Boolean {
        // floor is wall-clock time so it can be compared with the handshake's epoch millis. The
        // deadline uses elapsedRealtime, so wall-clock changes don't stretch or cut the wait. The
        // 2-second allowance accepts a handshake completed just before the call.
        val floor = System.currentTimeMillis() - 2_000
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        while (SystemClock.elapsedRealtime() < deadline) {
            val hs = latestHandshakeEpochMillis()
            if (hs != null && hs >= floor) return true
            delay(250)
        }
        return false
    }

    private fun latestHandshakeEpochMillis(): Long? = try {
        val stats = backend.getStatistics(tunnel)
        // Only the first peer is read, and a timestamp of 0 counts as no handshake.
        stats.peers().firstOrNull()?.let { stats.peer(it)?.latestHandshakeEpochMillis() }
            ?.takeIf { it > 0 }
    } catch (e: Exception) {
        null
    }
}
