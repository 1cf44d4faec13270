/*
 * Sets up the shared fixture that every screen test extends: one control plane for the whole run,
 * and before each test a fresh key store, tunnel backend and synchronous WorkManager. Helpers
 * launch activities, drive flows and search the view tree. Flows build on each other in order:
 * activated registers a code and activates through the panel, then connected accepts the
 * disclosure and answers VPN consent. Background requests finish on other threads, so checks that
 * depend on them go through until, which keeps running the main looper until the condition holds
 * or twenty seconds pass.
 */
package ai.gardenex.app

import ai.gardenex.stubs.AndroidKeyStoreStandIn
import ai.gardenex.stubs.ControlPlane
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.wireguard.android.backend.StandInBackend
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app against the stand-ins of stubs/, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        // Api reads its base once, so one control plane serves every test.
        val server = ControlPlane()
        /**
         * The base address is published before Api is first used, because Api reads it only once.
         */
        val base = server.start().also { System.setProperty("uvpn.api.base", it) }
    }

    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Replaced before each test, so handshake and drop switches set by one test never reach the
     * next.
     */
    lateinit var backend: StandInBackend

    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.install()
        backend = StandInBackend()
        // TunnelManager is pointed at this backend so tests can read and change tunnel state.
        TunnelManager.backend = backend
        // A synchronous executor runs enqueued work inline, which lets the test driver fire the
        // lease renewal on demand.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Twenty random characters from the code alphabet give each test its own account on the shared
     * server.
     */
    fun newCode(): String = (1..20).map { "ABCDEFGHJKMNPQRSTVWXYZ0123456789".random() }.joinToString("")

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Runs the main looper until [check] holds, letting background requests finish. */
    fun until(what: String = "condition", step: Duration = Duration.ZERO, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // A zero step runs only what is already due, while a longer step also advances the
            // looper clock and fires delayed posts such as periodic checks.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (check()) return
            // Fails with the given name once twenty seconds of wall time have passed.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The short sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(5)
        }
    }

    /**
     * setup takes the activity through create, start and resume, so its views are ready.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    fun page(key: String, pairToken: String? = null) = launch(DestinationActivity::class.java,
        Intent(app, DestinationActivity::class.java).putExtra(DestinationActivity.EXTRA_KEY, key)
            .putExtra(DestinationActivity.EXTRA_PAIR_TOKEN, pairToken))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Throws if the clipboard holds nothing.
     */
    fun clipboard(): String = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /** Activates through the activation panel with a newly registered code. */
    fun activated(code: String = newCode(), register: Boolean = true): MainActivity {
        if (register) server.registerAccount(code)
        val a = launch(MainActivity::class.java)
        a.findViewById<EditText>(R.id.codeInput)!!.setText(code)
        a.findViewById<View>(R.id.activateButton)!!.performClick()
        until("activation") { a.findViewById<View>(R.id.activationSuccessScroll)!!.isShown }
        return a
    }

    /** A device that a test's own call activates, as another phone would. */
    fun otherDevice(code: String) = runBlocking { Api.activate(code, "other-key", "other-identity", "Other phone") }

    /** Connects from Home, accepting the disclosure. */
    fun connected(a: MainActivity = activated()): MainActivity {
        a.findViewById<View>(R.id.connectNowButton)!!.performClick()
        clickText(sheet(), str(R.string.vpn_disclosure_continue))
        grantVpn(a)
        // The public address must move past its checking placeholder, because it is filled in
        // after the tunnel reports connected.
        until("connected") { a.visualState == ConnectionVisualState.CONNECTED && textOf(a, R.id.publicIpText) != str(R.string.checking_exit_ip) }
        return a
    }

    /** Answers Android's VPN consent as a user accepting it. */
    fun grantVpn(a: MainActivity) {
        // Takes the consent activity that the app started for a result and answers it with
        // RESULT_OK. It fails if no such start is pending.
        val consent = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
    }

    /** Connects straight away, the disclosure already accepted. */
    fun startConnect(a: MainActivity) {
        // Recording the current disclosure version skips the disclosure sheet.
        a.store.vpnDisclosureVersion = VpnDisclosure.VERSION
        a.startConnect()
        grantVpn(a)
    }

    fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun textOf(a: Activity, id: Int): String = a.findViewById<TextView>(id)!!.text.toString()

    fun findText(root: View, text: String): TextView? = texts(root, text).firstOrNull()

    /**
     * Searches depth-first over the whole tree, hidden views included, for an exact text match.
     */
    private fun texts(root: View, text: String): List<TextView> = when {
        root is TextView && root.text.toString() == text -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), text) }
        else -> emptyList()
    }

    fun <T : View> findView(root: View, type: Class<T>): T? = when {
        // Unlike texts, only shown views count, and the first match in depth-first order wins.
        type.isInstance(root) && root.isShown -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findView(root.getChildAt(it), type) }
        else -> null
    }

    /** Clicks the nearest clickable view holding [text]. */
    fun clickText(root: View, text: String) {
        val clickable = texts(root, text).firstNotNullOfOrNull { view ->
            generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
        }
        checkNotNull(clickable) { "nothing to click for \"$text\"" }.performClick()
    }
}
