/*
 * Invoking it calls DestinationActivity.open with the "devices" key.
 */
package ai.gardenex.app

internal class OpenDevicesSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "devices")
}
