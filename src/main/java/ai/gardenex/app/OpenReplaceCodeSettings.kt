package ai.gardenex.app

/**
 * No-argument callback opening DestinationActivity with the "replace_code" destination key.
 */
private class OpenReplaceCodeSettings(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = DestinationActivity.open(activity, "replace_code")
}
