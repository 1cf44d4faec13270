/*
 * Drives Home on MainActivity through connect, disconnect, loss and refusal, against the shared
 * control plane and the test tunnel backend. Most tests start from connected and then change
 * something underneath: they drop the tunnel, stop handshakes, feed network callbacks or revoke
 * the device through Api.recover. Each then waits with until for the visual state the app settles
 * in, and some waits advance the looper clock in large steps so that periodic checks and lease
 * renewal come due. The last test checks the rules these jobs rely on: lease failure actions,
 * network changes, renewal timing and the session clock.
 */
package ai.gardenex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.wireguard.android.backend.Tunnel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class HomeTest : AppTest() {
    /**
     * Tapping the connect control while connected disconnects.
     */
    private fun tap(a: MainActivity) = a.findViewById<View>(R.id.connectControl)!!.performClick()

    @Test
    fun connectsOnSmartRouteAfterTheDisclosure() {
        val a = connected()
        // Accepting the disclosure stores its current version, so the disclosure is not shown
        // again.
        assertEquals(VpnDisclosure.VERSION, a.store.vpnDisclosureVersion)
        assertEquals(str(R.string.state_protected_heading), textOf(a, R.id.stateLine))
        assertEquals("203.0.113.10", textOf(a, R.id.publicIpText))
        assertTrue(textOf(a, R.id.routeText).startsWith(str(R.string.automatic_choice)))
        assertEquals(Tunnel.State.UP, TunnelManager.currentState())
        // Connecting records a lease and starts the session clock.
        assertTrue(a.store.leaseExpiresAtEpochSec > 0)
        assertTrue(a.sessionClock.isRunning)
        // Connecting also starts the foreground service.
        assertEquals(UvpnForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun sessionSurvivesARestart() {
        activated()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        connected(controller.get())
        // The session start is kept in the store, so the recreated activity's clock resumes from
        // it.
        val started = controller.get().store.sessionStartedElapsedRealtime
        controller.recreate()
        assertEquals(ConnectionVisualState.CONNECTED, controller.get().visualState)
        assertEquals(started, controller.get().sessionClock.startedAtMillis)
    }

    @Test
    fun cancellingTheDisclosureConnectsNothing() {
        val a = activated()
        a.findViewById<View>(R.id.connectNowButton)!!.performClick()
        clickText(sheet(), str(R.string.vpn_disclosure_cancel))
        assertEquals(ConnectionVisualState.DISCONNECTED, a.visualState)
        // Cancelling leaves the stored disclosure version at 0.
        assertEquals(0, a.store.vpnDisclosureVersion)
    }

    @Test
    fun connectsToThePinnedLocationAndDisconnects() {
        val a = activated()
        // Pinning a gateway before connecting makes the route a manual selection.
        a.store.pinnedGateway = "us-nyc"
        connected(a)
        assertEquals("198.51.100.10", textOf(a, R.id.publicIpText))
        assertTrue(textOf(a, R.id.routeText).startsWith(str(R.string.manual_selection)))
        tap(a)
        until("disconnected") { a.visualState == ConnectionVisualState.DISCONNECTED }
        assertEquals(Tunnel.State.DOWN, TunnelManager.currentState())
        // A deliberate disconnect is reported as not dropped, along with the gateway used and the
        // lifecycle_stop release reason.
        assertFalse(server.feedback.last().getBoolean("dropped"))
        assertEquals("us-nyc", server.feedback.last().getString("gatewayId"))
        assertEquals("lifecycle_stop", server.releaseReasons.last())
        // The stored session start returns to 0 and the timer is hidden.
        assertEquals(0L, a.store.sessionStartedElapsedRealtime)
        assertEquals(View.GONE, a.findViewById<View>(R.id.sessionTimer)!!.visibility)
    }

    @Test
    fun tunnelTakenDownUnderneathIsReportedLost() {
        val a = connected()
        val device = a.store.deviceId
        // Takes the tunnel down without the app asking for it.
        backend.dropAll()
        // Thirty-second looper steps let the periodic health check run.
        until("lost", Duration.ofSeconds(30)) { a.visualState == ConnectionVisualState.CONNECTION_LOST }
        assertEquals(str(R.string.connection_lost), textOf(a, R.id.stateDetail))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(UvpnForegroundService.NOTIFICATION_ID)
        assertEquals(str(R.string.notification_lost), notice.extras.getString(Notification.EXTRA_TEXT))
        // The server is shared, so feedback is filtered to this device before the test checks that
        // it was reported as dropped.
        until("feedback") { server.feedback.any { it.getString("deviceId") == device } }
        assertTrue(server.feedback.last { it.getString("deviceId") == device }.getBoolean("dropped"))
    }

    @Test
    fun healthCheckNeedsTwoMissedHandshakes() {
        val a = connected()
        backend.handshakes = false
        // One 30-second interval gives the health check its first miss, and that miss alone leaves
        // the state CONNECTED.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        until("first miss") { a.monitorFailures == 1 }
        assertEquals(ConnectionVisualState.CONNECTED, a.visualState)
        // Only the second missed handshake marks the connection lost.
        until("lost", Duration.ofSeconds(30)) { a.visualState == ConnectionVisualState.CONNECTION_LOST }
    }

    @Test
    fun lostPhysicalNetworkDisconnects() {
        val a = connected()
        // The app registers exactly one network callback, and the test calls it directly.
        val callback = shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The network is validated first, so losing it counts as losing the only usable network.
        callback.onCapabilitiesChanged(network, validated)
        callback.onLost(network)
        until("offline") { a.visualState == ConnectionVisualState.ERROR }
        assertEquals(str(R.string.no_internet), textOf(a, R.id.stateDetail))
        assertEquals(Tunnel.State.DOWN, TunnelManager.currentState())
        // When validation returns, the app only becomes ready: the state is DISCONNECTED, not
        // CONNECTED.
        callback.onCapabilitiesChanged(network, validated)
        until("ready") { a.visualState == ConnectionVisualState.DISCONNECTED }
    }

    @Test
    fun refusalsShowTheirText() {
        val code = newCode()
        // The subscription period ends two seconds from now, which leaves just enough time to
        // activate.
        server.registerAccount(code, periodEnd = System.currentTimeMillis() / 1000 + 2)
        val a = launch(MainActivity::class.java)
        a.findViewById<android.widget.EditText>(R.id.codeInput)!!.setText(code)
        a.findViewById<View>(R.id.activateButton)!!.performClick()
        until("activated") { a.store.isActivated }
        // Waiting past the period end makes the server refuse the connect request as not active.
        Thread.sleep(2_500)
        startConnect(a)
        until("refused") { a.visualState == ConnectionVisualState.ERROR }
        assertEquals(str(R.string.error_not_active_connect), textOf(a, R.id.stateDetail))
        assertEquals(Tunnel.State.DOWN, TunnelManager.currentState())
    }

    @Test
    fun revokedDeviceReturnsToActivation() {
        val code = newCode()
        val a = activated(code)
        // Another device recovers the access, which revokes this one.
        runBlocking { Api.recover(code, "other-key", "other-identity", "Other phone") }
        // The revoked device learns of the revocation only when it next calls the server, here on
        // connect.
        startConnect(a)
        until("back to activation") { a.findViewById<View>(R.id.activationScroll)!!.isShown }
        assertEquals(str(R.string.error_device_revoked_connect), textOf(a, R.id.activationInlineError))
        // Revocation clears the stored activation.
        assertFalse(a.store.isActivated)
    }

    @Test
    fun noHandshakeEndsInError() {
        // Set before activating so that no connect can ever see a handshake.
        backend.handshakes = false
        val a = activated()
        startConnect(a)
        // Half-second steps run the handshake wait until it gives up.
        until("error", Duration.ofMillis(500)) { a.visualState == ConnectionVisualState.ERROR }
        assertEquals(Tunnel.State.DOWN, TunnelManager.currentState())
        // A failed connect leaves no lease behind.
        assertEquals(0L, a.store.leaseExpiresAtEpochSec)
    }

    @Test
    fun leaseRenewalRunsAndATerminalRefusalEndsTheSession() {
        val code = newCode()
        val a = connected(activated(code))
        // Connecting enqueues one unique periodic renewal job.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("uvpn-lease-renewal").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The worker renews a lease that is due.
        a.store.clearLease()
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            // The test driver releases the job's constraints and period so it runs now on the
            // synchronous executor.
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        until("renewed") { a.store.leaseExpiresAtEpochSec > 0 }
        // In the app, a renewal refused for a revoked device ends the session.
        runBlocking { Api.recover(code, "other-key", "other-identity", "Other phone") }
        // Clearing the lease again makes the next renewal due. Thirty-minute steps let the app
        // reach it, and the server's refusal for the revoked device is terminal.
        a.store.clearLease()
        until("ended", Duration.ofMinutes(30)) { a.visualState == ConnectionVisualState.CONNECTION_LOST }
        assertEquals(str(R.string.error_authorisation_lapsed), textOf(a, R.id.stateDetail))
    }

    @Test
    fun returnLinkOpensItsPageAfterConnecting() {
        activated()
        val token = server.issueReturnToken("https://shop.example/done")
        val a = launch(MainActivity::class.java, link("uvpn://return?token=$token"))
        // The return token is kept until a connection is up.
        assertEquals(token, a.store.returnToken)
        connected(a)
        // Once connected, the app opens the link's page and clears the token.
        until("opened") { a.store.returnToken == null }
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://shop.example/done", opened.dataString)
        assertNull(a.store.returnToken)
    }

    @Test
    fun rulesTheJobsRestOn() {
        // Revoked and not-active refusals end the session, while a failure without a code is
        // retried.
        assertEquals(LeaseFailureAction.TERMINATE, leaseFailureAction("DEVICE_REVOKED"))
        assertEquals(LeaseFailureAction.TERMINATE, leaseFailureAction("NOT_ACTIVE"))
        assertEquals(LeaseFailureAction.RETRY, leaseFailureAction(null))
        val monitor = UnderlyingNetworkMonitor()
        // The first usable network restores connectivity, and further usable networks change
        // nothing.
        assertEquals(UnderlyingNetworkMonitor.Change.RESTORED, monitor.onUsableNetwork(1))
        assertEquals(UnderlyingNetworkMonitor.Change.UNCHANGED, monitor.onUsableNetwork(2))
        // Losing network 1 changes nothing while network 2 is still usable.
        assertEquals(UnderlyingNetworkMonitor.Change.UNCHANGED, monitor.onUnusableNetwork(1))
        // Turning airplane mode on counts as a loss at once, while turning it off waits for a
        // usable network instead of restoring.
        assertEquals(UnderlyingNetworkMonitor.Change.LOST, monitor.onAirplaneModeChanged(true))
        assertEquals(UnderlyingNetworkMonitor.Change.UNCHANGED, monitor.onAirplaneModeChanged(false))
        val store = Store(app)
        // With no recorded lease, renewal is due.
        assertTrue(LeaseRenewal.shouldRenew(store))
        val now = System.currentTimeMillis() / 1000
        store.recordLease(now + 30 * 3600, now, android.os.SystemClock.elapsedRealtime())
        // Thirty hours left is not due and twenty hours is, so the renewal threshold lies between
        // them.
        assertFalse(LeaseRenewal.shouldRenew(store))
        store.recordLease(now + 20 * 3600, now, android.os.SystemClock.elapsedRealtime())
        assertTrue(LeaseRenewal.shouldRenew(store))
        val clock = SessionClock { 5_000L }
        // Restoring a start time later than the clock's current time leaves the clock stopped.
        clock.restore(9_000L)
        assertFalse(clock.isRunning)
        // A ring squeezed narrower than its capsule still draws its action.
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // A width of 100 pixels against a height of 400 forces the ring narrower than its capsule,
        // and drawing it must not throw.
        val ring = ConnectControl(app).apply { actionText = "Connect"; measure(exactly(100), exactly(400)); layout(0, 0, 100, 400) }
        ring.draw(Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)))
    }
}
