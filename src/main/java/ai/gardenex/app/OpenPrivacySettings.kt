/*
 * Invoking it calls DestinationActivity.open with the "privacy" key.
 */
package ai.gardenex.app

internal class OpenPrivacySettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "privacy")
}
