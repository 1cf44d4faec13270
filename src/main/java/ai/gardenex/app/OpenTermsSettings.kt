/*
 * Invoking it calls DestinationActivity.open with the "terms" key.
 */
package ai.gardenex.app

internal class OpenTermsSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "terms")
}
