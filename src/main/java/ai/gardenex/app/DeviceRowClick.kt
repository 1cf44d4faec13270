package ai.gardenex.app

/** A Devices row: the current device is informational; others are tap-to-revoke. */
internal class DeviceRowClick(
    private val own: Boolean,
    private val activity: DestinationActivity,
    private val token: String,
    private val ownDeviceId: String,
    private val device: Api.Device,
) : () -> Unit {
    override fun invoke() {
        // Tapping the current device does nothing.
        if (!own) activity.confirmRevokeDevice(token, ownDeviceId, device)
    }
}
