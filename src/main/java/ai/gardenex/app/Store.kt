package ai.gardenex.app

import android.content.Context
import android.content.SharedPreferences

/** Persists device identity and assignment. */
class Store(ctx: Context) {
    /**
     * apply() updates memory at once and writes the file in the background.
     */
    private val p = ctx.getSharedPreferences("uvpn", Context.MODE_PRIVATE)
    var privateKey: String?
        get() = p.getString("priv", null); set(v) { p.edit().putString("priv", v).apply() }
    var publicKey: String?
        get() = p.getString("pub", null); set(v) { p.edit().putString("pub", v).apply() }
    var deviceId: String?
        get() = p.getString("devId", null); set(v) { p.edit().putString("devId", v).apply() }
    var deviceToken: String?
        get() = p.getString("devTok", null); set(v) { p.edit().putString("devTok", v).apply() }
    var assignedIp: String?
        get() = p.getString("ip", null); set(v) { p.edit().putString("ip", v).apply() }
    var returnToken: String?
        get() = p.getString("rt", null); set(v) { p.edit().putString("rt", v).apply() }
    var pinnedGateway: String?
        get() = p.getString("pin", null); set(v) { p.edit().putString("pin", v).apply() }

    /** Cached locations list. */
    var locationsCache: String?
        get() = p.getString("locationsCache", null)
        set(v) { p.edit().putString("locationsCache", v).apply() }

    /** Elapsed-realtime timestamp of the session start. */
    var sessionStartedElapsedRealtime: Long
        get() = p.getLong("sessionElapsed", 0L)
        set(v) { p.edit().putLong("sessionElapsed", v).apply() }

    /** Whether the session is paused. */
    var sessionPaused: Boolean
        get() = p.getBoolean("sessionPaused", false)
        set(v) { p.edit().putBoolean("sessionPaused", v).apply() }

    /** Lease expiry as wall time, in epoch seconds. */
    var leaseExpiresAtEpochSec: Long
        get() = p.getLong("leaseExpEpoch", 0L)
        set(v) { p.edit().putLong("leaseExpEpoch", v).apply() }

    /** Lease expiry as an elapsed-realtime deadline, in milliseconds. */
    var leaseDeadlineElapsedMs: Long
        get() = p.getLong("leaseDeadlineElapsed", 0L)
        set(v) { p.edit().putLong("leaseDeadlineElapsed", v).apply() }

    /** Boot identity stamped with the deadline: the elapsed deadline is only valid
     *  while this still matches the current boot. Coarse wall-minus-elapsed marker
     *  with slack for clock steps up to 2 minutes. */
    var leaseBootMarker: Long
        get() = p.getLong("leaseBootMarker", 0L)
        set(v) { p.edit().putLong("leaseBootMarker", v).apply() }

    /** Checkpoint a lease expiry (absolute, epoch seconds) at elapsed-now. */
    fun recordLease(expiresAtEpochSec: Long, nowEpochSec: Long, elapsedNowMs: Long) {
        leaseExpiresAtEpochSec = expiresAtEpochSec
        // Example: expiry 1000 s, now 940 s and elapsed 5000 ms give a deadline of 65000 ms.
        leaseDeadlineElapsedMs = elapsedNowMs + (expiresAtEpochSec - nowEpochSec) * 1000L
        leaseBootMarker = bootMarkerFor(elapsedNowMs, nowEpochSec)
    }

    /**
     * Zero marks "no lease"; leaseIsFromThisBoot then returns false.
     */
    fun clearLease() {
        leaseExpiresAtEpochSec = 0L
        leaseDeadlineElapsedMs = 0L
        leaseBootMarker = 0L
    }

    /** Wall-minus-elapsed marker for the current boot. */
    private fun bootMarkerFor(elapsedNowMs: Long, nowEpochSec: Long): Long =
        nowEpochSec - elapsedNowMs / 1000L

    /** Whether the persisted lease deadline was stamped in the current boot. */
    fun leaseIsFromThisBoot(elapsedNowMs: Long, nowEpochSec: Long): Boolean {
        // No marker means the deadline was never recorded or was cleared, so it is not trusted.
        if (leaseBootMarker == 0L) return false
        // Wall minus elapsed stays nearly constant within one boot. Markers 1000 and 1090 differ
        // by 90 s and still count as this boot.
        return kotlin.math.abs(bootMarkerFor(elapsedNowMs, nowEpochSec) - leaseBootMarker) < 120L
    }

    /** Location ids, most-recent first, capped at 4. */
    var recentLocations: List<String>
        get() = p.getString("recentLocations", null)?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
        set(v) { p.edit().putString("recentLocations", v.take(4).joinToString("\n")).apply() }

    fun rememberRecentLocation(id: String?) {
        if (id == null) return
        // Moves the id to the front without duplicates; the setter then keeps only the first 4.
        recentLocations = listOf(id) + recentLocations.filter { it != id }
    }

    /** Last recorded version of the VPN disclosure; 0 if none. */
    var vpnDisclosureVersion: Int
        get() = p.getInt("vpnDisclosureVersion", 0)
        set(v) { p.edit().putInt("vpnDisclosureVersion", v).apply() }

    /**
     * Activated only when both the id and the token are present.
     */
    val isActivated: Boolean get() = deviceToken != null && deviceId != null

    /**
     * The lease fields, return token and pinned gateway are left as they are; clearLease resets
     * the lease.
     */
    fun clearDevice() {
        // Removes the device id and token, the assigned IP and the session timer
        // state; the keypair is kept.
        p.edit()
            .remove("devId").remove("devTok").remove("ip")
            .remove("sessionElapsed")
            .remove("sessionPaused")
            .apply()
    }
}
