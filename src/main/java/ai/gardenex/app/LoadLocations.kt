/*
 * Loads the gateway list for the Locations destination. A successful fetch is encoded into the
 * store's cache before it is rendered. A failed fetch decodes that cache instead and passes cached
 * = true, and it shows only a retry row when nothing was cached. Each path hands the same list to
 * both renderLocations and watchLocations.
 */
package ai.gardenex.app

import android.widget.EditText
import android.widget.LinearLayout

/** Fetch the gateways, cache them, render the list and wire city search — or fall back to
 *  the last cached list when loading fails. */
internal suspend fun DestinationActivity.loadLocations(map: WorldMapView, search: EditText, layout: LinearLayout) {
    runCatching { Api.gateways() }
        .onSuccess { loaded ->
            store.locationsCache = Api.encodeLocations(loaded)
            renderLocations(map, this, search, layout, loaded, cached = false)
            watchLocations(search, map, this, layout, loaded, cached = false)
        }
        .onFailure {
            val locations = Api.decodeLocations(store.locationsCache)
            // Clears the layout so that the fallback replaces whatever it already shows.
            layout.removeAllViews()
            if (locations.isEmpty()) {
                layout.addView(
                    rowGroup(
                        listOf(
                            settingsRow(
                                R.drawable.ic_nav_locations,
                                getString(R.string.locations_unavailable),
                                getString(R.string.tap_to_try_again),
                                onClick = LocationsRetryClick(this),
                            ),
                        ),
                    ),
                )
            } else {
                renderLocations(map, this, search, layout, locations, cached = true)
                watchLocations(search, map, this, layout, locations, cached = true)
            }
        }
}
