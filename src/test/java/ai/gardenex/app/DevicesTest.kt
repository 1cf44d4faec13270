/*
 * Covers the devices, pair and approval pages of DestinationActivity, reached through page with a
 * key or through a forwarded pairing link. Device and pairing state is set on the shared control
 * plane through Api calls and openPairingSession, which returns a link token and a typed code.
 * Each flow then waits with until for the page, sheet or toast that the server's answer produces.
 * The PairingCode rules and the mapping from errors to text are checked directly.
 */
package ai.gardenex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.google.zxing.client.android.Intents
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DevicesTest : AppTest() {
    /**
     * The this-device label appears only once the device list has loaded.
     */
    private fun devicesPage() = page("devices").also { p ->
        until("devices") { findText(p.window.decorView, str(R.string.this_device)) != null }
    }

    @Test
    fun listsDevicesAndRevokesAnother() {
        val code = newCode()
        val a = activated(code)
        // A second device on the same account gives the list a row to revoke.
        otherDevice(code)
        val screen = devicesPage().window.decorView
        clickText(screen, "Other phone")
        assertNotNull(findText(sheet(), str(R.string.revoke_confirm_body, "Other phone")))
        clickText(sheet(), str(R.string.revoke_remove_action))
        until("removed") { toast() == str(R.string.revoke_removed) }
        // Only this phone remains after the revoke.
        assertEquals(1, runBlocking { Api.devices(a.store.deviceToken!!, a.store.deviceId!!) }.size)
    }

    @Test
    fun failedLoadShowsOnlyRetry() {
        // A token the server refuses makes the device list fail to load.
        activated().store.deviceToken = "not-a-token"
        val screen = page("devices").window.decorView
        until("retry") { findText(screen, str(R.string.tap_to_try_again)) != null }
        // The failed page offers only retry, not the pair action.
        assertEquals(null, findText(screen, str(R.string.pair_device)))
    }

    @Test
    fun pairPageShowsAQrAndACodeAnotherDeviceRedeems() {
        activated()
        val screen = page("pair").window.decorView
        until("pairing") { findText(screen, str(R.string.copy_code)) != null }
        assertNotNull((findView(screen, ImageView::class.java)!!).drawable)
        clickText(screen, str(R.string.copy_code))
        // The copied text is the pairing code itself, so another device can redeem it and becomes
        // device 2.
        val joined = runBlocking { Api.redeemPairing(clipboard(), "tablet-key", "tablet-identity", "Tablet") }
        assertEquals(2, joined.deviceNumber)
    }

    @Test
    fun approvesAScannedLinkOpenedOnThisDevice() {
        val a = activated()
        // Only the link token is used here, and the typed code belongs to the typed-code flow.
        val (token, _) = server.openPairingSession("Pixel 9")
        val main = launch(MainActivity::class.java, link("uvpn://pair?token=$token"))
        // MainActivity forwards the link to the devices page, which is built here from the started
        // intent.
        val controller = Robolectric.buildActivity(DestinationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // sheet throws while no dialog exists, so runCatching turns that into null while the test
        // waits.
        until("offer") { runCatching { findText(sheet(), str(R.string.pair_approve_title)) }.getOrNull() != null }
        val offer = ShadowDialog.getLatestDialog()
        clickText(sheet(), str(R.string.pair_approve_action))
        until("approved") { toast() == str(R.string.pair_approved) }
        assertEquals(2, runBlocking { Api.devices(a.store.deviceToken!!, a.store.deviceId!!) }.size)
        // The recreated page lists the new device and offers the link's approval no more.
        until("relisted") { findText(controller.get().window.decorView, "Pixel 9") != null }
        // No new dialog appeared after approval and the first offer was dismissed, so the reloaded
        // page does not offer the link's request again.
        assertTrue(ShadowDialog.getLatestDialog() === offer && !offer.isShowing)
    }

    @Test
    fun approvesATypedCode() {
        activated()
        val (_, typed) = server.openPairingSession("Tab", deviceType = "tablet")
        val screen = devicesPage().window.decorView
        clickText(screen, str(R.string.pair_enter_code))
        val input = findView(sheet(), SegmentedCodeInput::class.java)!!
        val proceed = findText(sheet(), str(R.string.pair_approve_action))!!
        // Five characters leave the code incomplete, so the action stays disabled.
        input.setText(typed.lowercase().take(5))
        assertFalse(proceed.isEnabled)
        input.setText(typed.lowercase().chunked(4).joinToString("-"))
        // The input upper-cases and regroups what is typed, whatever separators it arrives with.
        assertEquals(typed, input.text.toString())
        assertTrue(proceed.isEnabled)
        proceed.performClick()
        until("approved") { toast() == str(R.string.pair_approved) }
    }

    @Test
    fun scannerAsksForTheCameraAndReadsResults() {
        activated()
        val p = devicesPage()
        clickText(p.window.decorView, str(R.string.pair_scan_qr))
        // Without the camera permission, the first tap explains the permission instead of starting
        // the scanner.
        assertNotNull(findText(sheet(), str(R.string.pair_camera_permission_title)))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fun scan(contents: String) {
            clickText(p.window.decorView, str(R.string.pair_scan_qr))
            val request = shadowOf(p).nextStartedActivityForResult
            // Answers the scanner activity with the scanned contents, as a successful scan would.
            shadowOf(p).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
        scan("https://not.a.pairing.link")
        until("unreadable") { toast() == str(R.string.pair_error_invalid) }
        // A negative lifetime opens a session that has already expired.
        val (expired, _) = server.openPairingSession("Old phone", ttlSeconds = -1)
        scan("uvpn://pair?token=$expired")
        until("expired") { toast() == str(R.string.pair_error_expired) }
    }

    @Test
    fun pairingRules() {
        // Separators and spaces are dropped, letters are upper-cased and the result is cut to
        // eight characters.
        assertEquals("AB12CD34", PairingCode.normaliseTypedCode(" ab12-cd34ef"))
        assertFalse(PairingCode.typedCodeIsComplete("AB12-CD3"))
        assertTrue(PairingCode.typedCodeIsComplete("ab12 cd34"))
        // Any DestinationActivity instance serves to reach the error mapping.
        val p = page("about")
        fun text(code: String) = p.pairErrorText(Api.ApiException(code, "refused", 409))
        assertEquals(str(R.string.pair_error_slots_full), text("DEVICE_LIMIT"))
        assertEquals(str(R.string.pair_error_not_primary), text("NOT_PRIMARY"))
        assertEquals(str(R.string.pair_error_used), text("PAIRING_USED"))
        // Unknown server codes fall back to the invalid text, and an IOException maps to the
        // network text.
        assertEquals(str(R.string.pair_error_invalid), text("SOMETHING_ELSE"))
        assertEquals(str(R.string.pair_error_network), p.pairErrorText(IOException("offline")))
        // A request that could not be read approves nothing and says so.
        runBlocking { p.runApprovePairing(DestinationActivity.PairRequest.Unreadable, "token", "id") }
        assertEquals(str(R.string.pair_error_invalid), toast())
    }
}
