/*
 * Robolectric tests of the settings screens, built on AppTest. Each test activates the app through
 * that base's helpers and opens a settings page, either from the bottom navigation or by its
 * destination key. It then clicks rows by their string-resource text and checks what follows: a
 * toast, a bottom sheet, the clipboard, the application locales, or the intent that the activity
 * started next. Two tests also work with the test server's accounts and a second device.
 */
package ai.gardenex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    @Test
    fun summaryRowsAndKillSwitch() {
        val a = activated()
        // Selecting the settings tab is what puts the summary rows into the decor view that is
        // searched below.
        a.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.navSettings
        val screen = a.window.decorView
        until("summary") { findText(screen, str(R.string.private_access_active)) != null }
        // device_x_of_y with 1 and 3 expects this device to be listed as number 1 of an account
        // limit of 3.
        assertNotNull(findText(screen, str(R.string.device_x_of_y, 1, 3)))
        // Each row title maps to the key that the row hands to DestinationActivity in EXTRA_KEY.
        // The loop clicks every row and reads the next started intent, so a row that starts
        // nothing gives a null intent and fails the test there.
        val pages = mapOf(
            R.string.devices to "devices", R.string.replace_code_title to "replace_code", R.string.language to "language",
            R.string.support to "support", R.string.privacy to "privacy", R.string.terms to "terms", R.string.about_uvpn to "about",
        )
        for ((title, key) in pages) {
            clickText(screen, str(title))
            assertEquals(key, shadowOf(a).nextStartedActivity.getStringExtra(DestinationActivity.EXTRA_KEY))
        }
        clickText(screen, str(R.string.vpn_disclosure_title))
        assertNotNull(findText(sheet(), str(R.string.vpn_disclosure_close)))
        // The kill-switch row is only used once its state reads unknown, with a 500 ms limit given
        // for this wait.
        until("kill switch state", Duration.ofMillis(500)) { findText(screen, str(R.string.kill_switch_unknown)) != null }
        clickText(screen, str(R.string.kill_switch))
        // Under this test, the kill-switch action is expected to end in the settings-unavailable
        // toast rather than in a started activity.
        clickText(sheet(), str(R.string.kill_switch_action))
        assertEquals(str(R.string.kill_switch_settings_unavailable), toast())
        clickText(screen, str(R.string.restore_access_title))
        // Restore access brings back the activation screen, whose title then reads
        // restore_access_title.
        assertEquals(str(R.string.restore_access_title), textOf(a, R.id.activationTitle))
    }

    @Test
    fun replacesTheAccessCode() {
        val old = newCode()
        activated(old)
        val screen = page("replace_code").window.decorView
        clickText(screen, str(R.string.replace_code_action))
        clickText(sheet(), str(R.string.replace_code_confirm_action))
        until("new code") { findText(screen, str(R.string.copy_code)) != null }
        clickText(screen, str(R.string.copy_code))
        val code = clipboard()
        // The screen must show the clipboard's raw code in its AccessCode.format form, so both
        // forms of the new code are checked.
        assertNotNull(findText(screen, AccessCode.format(code)))
        // runCatching turns the expected refusal into a value. If otherDevice succeeded, the null
        // result would fail the cast and so fail the test. The new code then joins as secondary,
        // because the server makes a device primary only when the account has no live primary.
        val refused = runCatching { otherDevice(old) }.exceptionOrNull() as Api.ApiException
        assertEquals("INVALID_CODE", refused.code)
        assertEquals("secondary", otherDevice(code).role)
    }

    @Test
    fun refusedReplacementOffersRetry() {
        val code = newCode()
        server.registerAccount(code)
        // otherDevice activates first and so takes the primary role. The app, activated without
        // registering again, is secondary, and ControlPlane refuses replace-code from a
        // non-primary device with NOT_ELIGIBLE. The screen shows that refusal together with a
        // retry.
        otherDevice(code)
        activated(code, register = false)
        val screen = page("replace_code").window.decorView
        clickText(screen, str(R.string.replace_code_action))
        clickText(sheet(), str(R.string.replace_code_confirm_action))
        until("refusal") { findText(screen, str(R.string.replace_code_error_not_eligible)) != null }
        assertNotNull(findText(screen, str(R.string.try_again)))
    }

    @Test
    fun choosesALanguage() {
        val screen = page("language").window.decorView
        assertNotNull(findText(screen, str(R.string.system_default)))
        clickText(screen, "English")
        // The choice is read back from the application locales that AppCompatDelegate keeps, as
        // the single tag en.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun infoAndSupportPages() {
        val about = page("about")
        assertNotNull(findText(about.window.decorView, str(R.string.version_label, BuildConfig.VERSION_NAME)))
        clickText(about.window.decorView, str(R.string.support))
        assertEquals("support", shadowOf(about).nextStartedActivity.getStringExtra(DestinationActivity.EXTRA_KEY))
        assertNotNull(findText(page("privacy").window.decorView, str(R.string.privacy_headline)))
        // Terms points are drawn with a leading bullet and space, so the search text includes
        // them.
        assertNotNull(findText(page("terms").window.decorView, "• " + str(R.string.terms_point_code)))

        val support = page("support")
        // With checkActivities(true), Robolectric throws when startActivity gets an intent that no
        // activity resolves. So the first mail click, made while no mail app is registered, must
        // fall back to a toast that shows the address.
        shadowOf(app).checkActivities(true)
        clickText(support.window.decorView, str(R.string.support_email))
        assertEquals(str(R.string.support_email), toast())
        val mail = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:help@vendor.example"))
        // Once a resolver is registered for the mailto intent, the second click starts it, and the
        // started intent must carry that address as its data.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Compose" }
        })
        clickText(support.window.decorView, str(R.string.support_email))
        assertEquals("mailto:help@vendor.example", shadowOf(support).nextStartedActivity.dataString)
        clickText(support.window.decorView, str(R.string.restore_access_title))
        assertTrue(shadowOf(support).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_RESTORE, false))
    }
}
