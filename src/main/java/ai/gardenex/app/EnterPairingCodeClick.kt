package ai.gardenex.app

/** The "Enter pairing code" Devices row — prompt for a code. */
internal class EnterPairingCodeClick(private val activity: DestinationActivity) : () -> Unit {
    /**
     * Prompts on the current screen rather than opening another destination.
     */
    override fun invoke() = activity.promptForPairingCode()
}
