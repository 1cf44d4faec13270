package ai.gardenex.app

/**
 * The VPN disclosure shown before the first connection. Accepting records [VERSION] in the
 * store; shown for review (no [onAccept]) it only closes.
 */
object VpnDisclosure {
    const val VERSION = 1

    fun show(activity: DestinationActivity, onAccept: (() -> Unit)? = null) {
        val body = listOf(R.string.vpn_disclosure_body_1, R.string.vpn_disclosure_body_2, R.string.vpn_disclosure_body_3)
            .joinToString("\n\n") { activity.getString(it) }
        val title = activity.getString(R.string.vpn_disclosure_title)
        if (onAccept == null) {
            activity.showSheet(title, body, activity.getString(R.string.vpn_disclosure_close), null)
        } else {
            activity.showSheet(title, body, activity.getString(R.string.vpn_disclosure_continue),
                activity.getString(R.string.vpn_disclosure_cancel)) {
                activity.store.vpnDisclosureVersion = VERSION
                onAccept()
            }
        }
    }
}
