package ai.gardenex.app

/**
 * No-argument callback opening DestinationActivity with the "support" destination key.
 */
private class OpenSupportSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "support")
}
