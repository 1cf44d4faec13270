/*
 * Hands binds carrying ACTION_PROBE a Probe binder whose state() maps this VpnService's lockdown
 * and always-on flags to a KillSwitch.State, giving UNKNOWN before Q or on error.
 */
package ai.gardenex.app

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder

/** Local service whose binder reports this app's VpnService lockdown/always-on flags. */
class KillSwitchProbeService : VpnService() {
    companion object {
        const val ACTION_PROBE = "ai.gardenex.app.KILL_SWITCH_PROBE"
    }

    inner class Probe : Binder() {
        fun state(): KillSwitch.State {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return KillSwitch.State.UNKNOWN
            // Any failure degrades to UNKNOWN rather than an optimistic
            // OFF/ALWAYS_ON.
            return runCatching {
                when {
                    // Lockdown is tested first, so a lockdown that is also always-on reports
                    // LOCKED_DOWN.
                    isLockdownEnabled -> KillSwitch.State.LOCKED_DOWN
                    isAlwaysOn -> KillSwitch.State.ALWAYS_ON
                    else -> KillSwitch.State.OFF
                }
            }.getOrDefault(KillSwitch.State.UNKNOWN)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Other intents, including a null one, go to VpnService's default binding.
        return if (intent?.action == ACTION_PROBE) Probe() else super.onBind(intent)
    }
}
