/*
 * Invoking it calls DestinationActivity.open with the "replace_code" key.
 */
package ai.gardenex.app

internal class OpenReplaceCodeSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "replace_code")
}
