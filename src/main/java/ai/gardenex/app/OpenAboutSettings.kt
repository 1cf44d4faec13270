/*
 * Invoking it calls DestinationActivity.open with the "about" key.
 */
package ai.gardenex.app

internal class OpenAboutSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "about")
}
