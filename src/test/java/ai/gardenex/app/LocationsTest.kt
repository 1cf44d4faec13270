/*
 * Covers the Locations tab of MainActivity: listing, search, pinning, switching while connected,
 * and falling back when the control plane is down. tab selects a bottom navigation item and
 * returns the window's view tree, and loaded also waits until the list shows Tokyo. The final test
 * checks the rules underneath: how the location cache is encoded, the switch state machine,
 * gateway coordinates and the world map projection.
 */
package ai.gardenex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

class LocationsTest : AppTest() {
    /**
     * Setting the selected item drives the same navigation that a user tap would.
     */
    private fun tab(a: MainActivity, id: Int) = a.window.decorView.also {
        a.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = id
    }

    private fun loaded(a: MainActivity) = tab(a, R.id.navLocations).also { screen ->
        until("locations") { findText(screen, "Tokyo, Japan") != null }
    }

    @Test
    fun listsSearchesAndPinsWhileDisconnected() {
        val a = activated()
        val screen = loaded(a)
        for (place in listOf("Frankfurt, Germany", "New York, United States", "Sydney, Australia")) assertNotNull(findText(screen, place))
        // The map draws one node per location.
        assertEquals(7, findView(screen, WorldMapView::class.java)!!.nodes.size)
        val search = findView(screen, EditText::class.java)!!
        search.setText("tok")
        assertNull(findText(screen, "Frankfurt, Germany"))
        assertNotNull(findText(screen, "Tokyo, Japan"))
        search.setText("zzz")
        assertNotNull(findText(screen, str(R.string.no_locations_match)))
        // Clearing the search brings all rows back before one is clicked.
        search.setText("")
        clickText(screen, "New York, United States")
        // Picking a row while disconnected only pins it, records it as recent and returns to Home.
        assertEquals("us-nyc", a.store.pinnedGateway)
        assertEquals(listOf("us-nyc"), a.store.recentLocations)
        assertEquals("New York, United States", textOf(a, R.id.locationText))
        assertTrue(a.findViewById<android.view.View>(R.id.connectionContent)!!.isShown)
    }

    @Test
    fun tabSurvivesRecreate() {
        activated()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tab(controller.get(), R.id.navLocations)
        controller.recreate()
        assertEquals(R.id.navLocations, controller.get().findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId)
    }

    @Test
    fun switchesWhileConnected() {
        val a = connected()
        clickText(loaded(a), "Tokyo, Japan")
        // The new exit address appears once the tunnel has moved, after the old one was released
        // with location_switch.
        until("switched") { textOf(a, R.id.publicIpText) == "198.51.100.30" }
        assertTrue(server.releaseReasons.contains("location_switch"))
        assertEquals("jp-tyo", a.store.pinnedGateway)
        assertEquals(ConnectionVisualState.CONNECTED, a.visualState)
    }

    @Test
    fun offlineFallsBackToTheCacheThenARetryRow() {
        val a = connected()
        loaded(a)
        // Stopping the server makes every later request fail.
        server.stop()
        try {
            // Leaving and reopening the tab reloads the list.
            tab(a, R.id.navHome)
            val screen = tab(a, R.id.navLocations)
            // With the server gone, the list saved in the cache is shown under its heading.
            until("cached") { findText(screen, str(R.string.saved_locations)) != null }
            assertNotNull(findText(screen, "Tokyo, Japan"))
            // A switch that cannot release the old tunnel fails.
            clickText(screen, "Tokyo, Japan")
            until("switch failed") { a.visualState == ConnectionVisualState.ERROR }
            assertEquals(str(R.string.error_switch_failed), textOf(a, R.id.stateDetail))
            // With no cache either, the tab falls back to a retry row.
            a.store.locationsCache = null
            tab(a, R.id.navLocations)
            until("retry row") { findText(screen, str(R.string.locations_unavailable)) != null }
        } finally {
            // Restarts on the same port, because Api keeps the base it read once and later tests
            // reuse it.
            server.start(URI(base).port)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun flagsStayOpaqueWhenRedrawn() {
        val alphas = mutableListOf<Int>()
        val canvas = object : Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) {
            // Records the paint's alpha at each text draw.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) = super.drawText(text, x, y, paint).also { alphas += paint.alpha }
        }
        val flag = CircleFlagView(app).apply { countryCode = "jp"; layout(0, 0, 40, 40) }
        flag.draw(canvas)
        flag.draw(canvas)
        // Both draws must use full alpha, so the second draw must not pick up a faded paint.
        assertEquals(listOf(255, 255), alphas)
    }

    @Test
    fun rulesTheJobsRestOn() {
        val rows = listOf(
            Api.GatewayInfo("a", "A", "Aland", "available", "AA", 10.0, 20.0),
            Api.GatewayInfo("b", "B", "Bland", "busy", "BB"),
        )
        // Encoding and then decoding must give back the same rows, coordinates included.
        assertEquals(rows, Api.decodeLocations(Api.encodeLocations(rows)))
        val legacy = listOf("x", "X", "Xland", "available", "XX").joinToString("\u001f")
        // A legacy line of five fields joined by the unit separator still decodes, while the
        // broken line and the trailing empty line are skipped.
        assertEquals(listOf(Api.GatewayInfo("x", "X", "Xland", "available", "XX")), Api.decodeLocations("$legacy\nbroken\n"))
        assertTrue(Api.locationsCacheIsLegacy(legacy))
        assertFalse(Api.locationsCacheIsLegacy(Api.encodeLocations(rows)))

        val switches = LocationSwitchStateMachine()
        val home = LocationSelection(null)
        val tokyo = LocationSelection("jp-tyo")
        // Requesting the current selection while nothing is pending starts no switch.
        assertNull(switches.request(home, home))
        assertEquals(1L, switches.request(home, tokyo))
        // With switch 1 pending, going back home is a new switch, number 2.
        assertEquals(2L, switches.request(home, home))
        switches.complete(1)
        // After switch 1 completes, switch 2's target is still the latest pending one.
        assertEquals(home, switches.latest())
        switches.complete(2)
        // Once the last switch completes, nothing is pending.
        assertNull(switches.latest())
        assertEquals("location_switch", locationSwitchReleaseReason(failed = false))
        assertEquals("location_switch_failure", locationSwitchReleaseReason(failed = true))

        // A latitude of 80 and a longitude of 190 are rejected, and so is a gateway without
        // coordinates.
        assertNull(GatewayGeo.forGateway(rows[0].copy(latitude = 80.0)))
        assertNull(GatewayGeo.forGateway(rows[0].copy(longitude = 190.0)))
        assertNull(GatewayGeo.forGateway(rows[1]))
        assertEquals(GatewayGeo.Point(10.0, 20.0), GatewayGeo.forGateway(rows[0]))
        // Longitude 0 maps to the middle of the map width, and latitude -57 maps to its bottom
        // edge.
        assertEquals(0.5f, WorldMap.fractionX(0.0))
        assertEquals(1f, WorldMap.fractionY(-57.0))
        assertTrue(WorldMap.isLand(62, 10))
        assertFalse(WorldMap.isLand(46, 18))
        assertFalse(WorldMap.isLand(120, 0))
    }
}
