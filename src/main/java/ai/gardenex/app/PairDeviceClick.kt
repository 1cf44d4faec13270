package ai.gardenex.app

/** The "pair a device" Devices row opens the Pairing screen. */
internal class PairDeviceClick(private val activity: DestinationActivity) : () -> Unit {
    /**
     * Same name-keyed open as the Support row, with key "pair".
     */
    override fun invoke() = DestinationActivity.open(activity, "pair")
}
