package ai.gardenex.app

import kotlinx.coroutines.launch

/** Runs a tunnel health check only outside preview mode while the screen shows a connected state. */
internal class TunnelMonitorTask(
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        // A skipped check does not reschedule, so monitoring stops until this task is posted
        // again.
        if (!activity.previewMode && activity.visualState == ConnectionVisualState.CONNECTED) {
            activity.scope.launch { activity.checkTunnelHealth() }
        }
    }
}
