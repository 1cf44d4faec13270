package ai.gardenex.app

/** The "Your devices" row shown when the device list won't load — retry recreates the activity. */
internal class DevicesRetryClick(private val activity: DestinationActivity) : () -> Unit {
    /**
     * Recreating reruns the whole screen load rather than retrying in place.
     */
    override fun invoke() = activity.recreate()
}
