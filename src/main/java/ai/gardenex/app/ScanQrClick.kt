package ai.gardenex.app

/** The "scan QR code" Devices row opens the scanner. */
internal class ScanQrClick(private val activity: DestinationActivity) : () -> Unit {
    /**
     * Scanning runs through the activity instead of a named destination.
     */
    override fun invoke() = activity.openScanner()
}
