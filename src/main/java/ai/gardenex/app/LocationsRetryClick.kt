package ai.gardenex.app

/** The "couldn't load locations" row — retry renders the destination again. */
internal class LocationsRetryClick(private val activity: DestinationActivity) : () -> Unit {
    /**
     * Retry is a full recreate, not a refetch into this layout.
     */
    override fun invoke() = activity.recreate()
}
