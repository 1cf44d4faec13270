/*
 * Runs MainActivity.restoreAccess for the held activity when it is invoked.
 */
package ai.gardenex.app

internal class RestoreAccessFromSupport(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = MainActivity.restoreAccess(activity)
}
