package ai.gardenex.app

/** The About "Support" row opens the Support destination. */
internal class AboutSupportClick(private val activity: DestinationActivity) : () -> Unit {
    /**
     * The destination is picked by the string key passed to open.
     */
    override fun invoke() = DestinationActivity.open(activity, "support")
}
