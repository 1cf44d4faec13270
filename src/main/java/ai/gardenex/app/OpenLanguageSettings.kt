/*
 * Invoking it calls DestinationActivity.open with the "language" key.
 */
package ai.gardenex.app

internal class OpenLanguageSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "language")
}
