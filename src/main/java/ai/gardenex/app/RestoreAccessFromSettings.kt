/*
 * Invoking it calls MainActivity.restoreAccess with the held activity.
 */
package ai.gardenex.app

internal class RestoreAccessFromSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = MainActivity.restoreAccess(activity)
}
