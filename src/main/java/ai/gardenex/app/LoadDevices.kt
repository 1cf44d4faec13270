package ai.gardenex.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

/** Fetch this account's device list and render the management screen — an intro, the
 *  pairing rows (pair, QR scan, enter code, see [promptForPairingCode]) and "Your devices"
 *  (tap one to revoke it). */
internal suspend fun DestinationActivity.loadDevices(
    token: String, own: String, loading: ProgressBar, body: LinearLayout,
) {
    // The spinner is hidden on both paths; a pending pair request is approved only after a
    // successful load.
    runCatching { Api.devices(token, own) }
        .onSuccess { devices ->
            loading.visibility = View.GONE
            body.addView(
                copy(getString(R.string.devices_intro), 14f, cMuted).apply {
                    setPaddingRelative(0, dp(4), 0, 0); textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                },
            )

            // Add a device: open the pairing screen, scan the other device, or enter a code.
            body.addView(
                rowGroup(
                    listOf(
                        settingsRow(R.drawable.ic_row_devices, getString(R.string.pair_device),
                            getString(R.string.pair_device_subtitle), onClick = PairDeviceClick(this)),
                        settingsRow(R.drawable.ic_search, getString(R.string.pair_scan_qr),
                            getString(R.string.pair_scan_hint), onClick = ScanQrClick(this)),
                        settingsRow(R.drawable.ic_row_replace_code, getString(R.string.pair_enter_code),
                            getString(R.string.pair_enter_code_hint), onClick = EnterPairingCodeClick(this)),
                    ),
                ),
            )

            // Rows keep the order the server returned; this device is not moved to the top.
            body.addView(sectionLabel(getString(R.string.devices)))
            body.addView(
                rowGroup(
                    devices.map { d ->
                        val isOwn = d.id == own
                        // A device whose id equals own is this device: no chevron, and its tap is
                        // ignored.
                        val subtitle = when {
                            isOwn -> getString(R.string.this_device)
                            else -> getString(R.string.tap_to_revoke)
                        }
                        // The row gets own as its ownDeviceId; the tapped device is carried as d.
                        settingsRow(
                            R.drawable.ic_row_devices,
                            d.label,
                            subtitle,
                            showChevron = !isOwn,
                            onClick = DeviceRowClick(isOwn, this, token, own, d),
                        )
                    },
                ),
            )

            // If a pairing request is pending, start approving it.
            pairRequest?.let { beginPairApproval(it) }
        }
        .onFailure {
            // On failure only a retry row appears, without the pairing rows.
            loading.visibility = View.GONE
            body.addView(
                rowGroup(
                    listOf(
                        settingsRow(
                            R.drawable.ic_row_devices,
                            getString(R.string.devices),
                            getString(R.string.tap_to_try_again),
                            onClick = DevicesRetryClick(this),
                        ),
                    ),
                ),
            )
        }
}
