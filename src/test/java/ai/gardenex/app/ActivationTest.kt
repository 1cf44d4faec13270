/*
 * Drives the activation panel of MainActivity against the shared control plane. Codes are
 * registered on the server and typed into the code field, and the test waits with until for the
 * panel or the error text that the answer produces. Refusals are checked in the order they are
 * validated, with local format checks before any server call. A device-limit refusal is followed
 * through the recover sheet, pairing links arrive as view intents, and the AccessCode and
 * ActivationRequestGate rules are checked directly.
 */
package ai.gardenex.app

import android.view.View
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationTest : AppTest() {
    @Test
    fun activatesWithARegisteredCode() {
        val code = newCode()
        server.registerAccount(code, plan = "annual", deviceLimit = 3)
        val a = launch(MainActivity::class.java)
        val input = a.findViewById<EditText>(R.id.codeInput)!!
        // Typed as lowercase groups of four with spaces, the field must reformat as it is typed
        // into upper-case groups of five joined by hyphens, which is what AccessCode.format does.
        input.setText(code.lowercase().chunked(4).joinToString(" "))
        assertEquals(AccessCode.format(code), input.text.toString())
        a.findViewById<View>(R.id.activateButton)!!.performClick()
        until("success panel") { a.findViewById<View>(R.id.activationSuccessScroll)!!.isShown }
        assertEquals(str(R.string.plan_annual), textOf(a, R.id.activationPlanText))
        // An account with a limit of three makes this phone device 1 of 3.
        assertEquals(str(R.string.device_x_of_y, 1, 3), textOf(a, R.id.activationDeviceText))
        assertTrue(a.store.isActivated)
        assertNotNull(a.store.assignedIp)
    }

    @Test
    fun mistakesAndRefusalsShowTheirText() {
        val a = launch(MainActivity::class.java)
        val input = a.findViewById<EditText>(R.id.codeInput)!!
        val button = a.findViewById<View>(R.id.activateButton)!!
        button.performClick()
        assertEquals(str(R.string.activation_code_empty), textOf(a, R.id.activationInlineError))
        // This input also has the wrong length, so getting the bad-characters text shows that the
        // character check runs before the length check.
        input.setText("ABCDE-FGHIJ")
        button.performClick()
        assertEquals(str(R.string.activation_code_bad_characters), textOf(a, R.id.activationInlineError))
        // All eight characters are allowed, so only the length is wrong.
        input.setText("ABCDE-FGH")
        button.performClick()
        assertEquals(str(R.string.activation_code_wrong_length), textOf(a, R.id.activationInlineError))
        // A code nobody bought is refused by the server.
        input.setText(newCode())
        button.performClick()
        until("refusal") { textOf(a, R.id.activationInlineError) == str(R.string.error_bad_code) }
        assertFalse(a.store.isActivated)
    }

    @Test
    fun deviceLimitRefusalRecoversAccess() {
        val code = newCode()
        server.registerAccount(code, deviceLimit = 1)
        val other = otherDevice(code)
        val a = launch(MainActivity::class.java)
        a.findViewById<EditText>(R.id.codeInput)!!.setText(code)
        a.findViewById<View>(R.id.activateButton)!!.performClick()
        // sheet throws while no dialog exists, so runCatching turns that into null while the test
        // waits.
        until("recover question") { runCatching { findText(sheet(), str(R.string.recover_access_question)) }.getOrNull() != null }
        assertEquals(str(R.string.error_device_limit), textOf(a, R.id.activationInlineError))
        clickText(sheet(), str(R.string.revoke_and_recover))
        until("recovered") { a.findViewById<View>(R.id.activationSuccessScroll)!!.isShown }
        assertTrue(a.store.isActivated)
        // Recovering revoked the other device, so the server must now reject its credential.
        val refused = runCatching { runBlocking { Api.entitlement(other.deviceToken, other.deviceId) } }.exceptionOrNull()
        assertTrue((refused as Api.ApiException).deviceCredentialRejected)
    }

    @Test
    fun keepingDevicesGoesBack() {
        val a = activated()
        // Restoring access on an activated phone shows the activation panel under the restore
        // title, and Back must return to Home.
        MainActivity.restoreAccess(a)
        assertEquals(str(R.string.restore_access_title), textOf(a, R.id.activationTitle))
        clickText(a.window.decorView, str(R.string.back))
        assertTrue(a.findViewById<View>(R.id.connectionContent)!!.isShown)
    }

    @Test
    fun pairingLinkActivatesANewDevice() {
        val code = newCode()
        server.registerAccount(code)
        val first = otherDevice(code)
        val pairing = runBlocking { Api.createPairing(first.deviceToken, first.deviceId) }
        val a = launch(MainActivity::class.java, link("uvpn://pair?token=${pairing.code}"))
        until("paired") { a.findViewById<View>(R.id.activationSuccessScroll)!!.isShown }
        // The pairing device is number 1, so the linked phone becomes device 2 of the account's
        // default limit of 3.
        assertEquals(str(R.string.device_x_of_y, 2, 3), textOf(a, R.id.activationDeviceText))
        // The same code cannot be redeemed twice.
        a.store.clearDevice()
        val again = launch(MainActivity::class.java, link("uvpn://pair?token=${pairing.code}"))
        until("refused") { textOf(again, R.id.activationInlineError) == str(R.string.pair_error_used) }
    }

    @Test
    fun accessCodeRules() {
        // Spaces, hyphens and the en dash are stripped and letters are upper-cased, which leaves
        // twelve allowed characters.
        assertEquals(AccessCode.Result.Valid("ABCDEFGHJKMN"), AccessCode.validate(" abcde-fghjk–mn "))
        // Each offending character is reported once, in order of first appearance, and the digit 1
        // passes.
        assertEquals(AccessCode.Result.InvalidCharacters("OI"), AccessCode.validate("OO1I"))
        assertEquals(AccessCode.Result.WrongLength(14), AccessCode.validate("ABCDEFGHJKMNPQ"))
        // Only the first twenty characters are kept, in groups of five, so the last two letters
        // are dropped.
        assertEquals("ABCDE-FGHJK-MNPQR-STVWX", AccessCode.format("abcdefghjkmnpqrstvwxyz"))
        assertEquals(5, AccessCode.caretAfterFormat(5))
        // A raw caret at 6 sits after the hyphen inserted behind the fifth character, so it moves
        // to 7, while at 5 nothing has been inserted before it.
        assertEquals(7, AccessCode.caretAfterFormat(6))
        // Formatted position 7 has one hyphen before it, so the raw position is 6.
        assertEquals(6, AccessCode.normalisedCaret("ABCDE-FG", 7))
        val gate = ActivationRequestGate()
        // The gate admits one request at a time, and a second begin is refused until finish is
        // called.
        assertTrue(gate.begin())
        assertFalse(gate.begin())
        gate.finish()
        assertTrue(gate.begin())
    }
}
