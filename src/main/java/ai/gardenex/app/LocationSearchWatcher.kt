/*
 * Re-renders the gateway location list after each edit to the search field, handing
 * renderLocations the field, the list, the map and the gateways supplied when the watcher was
 * attached.
 */
package ai.gardenex.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

/**
 * The gateways and the cached flag are fixed when the watcher is built, so every edit renders the
 * same data.
 */
private class LocationSearchWatcher(
    private val gateways: List<Api.GatewayInfo>,
    private val cached: Boolean,
    private val map: WorldMapView,
    private val activity: DestinationActivity,
    private val search: EditText,
    private val list: LinearLayout,
) : TextWatcher {
    /**
     * TextWatcher requires both of these callbacks, and they are left empty because all the work
     * happens after a change.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = renderLocations(map, activity, search, list, gateways, cached)
}

/** Hands the search field a watcher that re-renders the list for each edit. */
internal fun watchLocations(
    search: EditText, map: WorldMapView, activity: DestinationActivity, list: LinearLayout,
    gateways: List<Api.GatewayInfo>, cached: Boolean,
) = search.addTextChangedListener(LocationSearchWatcher(gateways, cached, map, activity, search, list))
