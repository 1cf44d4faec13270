/*
 * Invoking it calls DestinationActivity.open with the "support" key.
 */
package ai.gardenex.app

internal class OpenSupportSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "support")
}
