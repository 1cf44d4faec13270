package ai.gardenex.app

/**
 * No-argument callback opening DestinationActivity with the "terms" destination key.
 */
private class OpenTermsSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "terms")
}
