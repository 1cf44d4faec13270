package ai.gardenex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings

/**
 * Best-effort check for whether the user has enabled Always-on VPN with kill
 * switch ("lockdown VPN"). The state is read through [KillSwitchProbeService],
 * which reports the app's own [android.net.VpnService] lockdown/always-on
 * flags. [UNKNOWN] is a normal outcome; it is not a security assurance that
 * traffic is blocked.
 */
object KillSwitch {
    enum class State {
        LOCKED_DOWN,
        ALWAYS_ON,
        OFF,
        UNKNOWN,
    }

    /**
     * Calls onResult at most once. Below Android Q it answers UNKNOWN synchronously. Otherwise the
     * answer is posted to the main looper within about 2 s.
     */
    fun readState(context: Context, onResult: (State) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onResult(State.UNKNOWN)
            return
        }

        val app = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        var finished = false
        var connection: ServiceConnection? = null

        // The first outcome wins. Later callbacks and the 2 s timeout become no-ops. The
        // connection is unbound before the result is delivered, so the probe service is not kept
        // bound.
        fun finish(state: State) {
            if (finished) return
            finished = true
            val active = connection
            if (active != null) {
                runCatching { app.unbindService(active) }
            }
            mainHandler.post { onResult(state) }
        }

        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val probe = service as? KillSwitchProbeService.Probe
                finish(probe?.state() ?: State.UNKNOWN)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                finish(State.UNKNOWN)
            }

            override fun onNullBinding(name: ComponentName?) {
                finish(State.UNKNOWN)
            }
        }

        val intent = Intent(app, KillSwitchProbeService::class.java)
            .setAction(KillSwitchProbeService.ACTION_PROBE)
        // A bindService call that throws counts the same as one that returned false.
        val bound = runCatching {
            app.bindService(intent, checkNotNull(connection), Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!bound) {
            finish(State.UNKNOWN)
        }

        // Bounded UNKNOWN timeout so the caller is answered even if the probe
        // never connects.
        mainHandler.postDelayed({ finish(State.UNKNOWN) }, 2_000L)
    }

    fun openAndroidVpnSettings(context: Context): Boolean {
        val intents = listOf(
            Intent(Settings.ACTION_VPN_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        // VPN settings are tried first, with general settings as the fallback. Returns true only
        // when an activity was actually started.
        intents.forEach { intent ->
            if (intent.resolveActivity(context.packageManager) == null) return@forEach
            return runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
        }
        return false
    }
}
