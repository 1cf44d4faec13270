/*
 * Invoking it calls VpnDisclosure.show with the held activity.
 */
package ai.gardenex.app

internal class ShowVpnDisclosureAction(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() = VpnDisclosure.show(activity)
}
