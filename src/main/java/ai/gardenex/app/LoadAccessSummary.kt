package ai.gardenex.app

import androidx.core.content.ContextCompat

/**
 * Load the account and device summary. Status comes from the entitlement; the
 * detail shows this device's slot, or else the number of registered devices.
 */
suspend fun DestinationActivity.runLoadAccessSummary(
    summary: DestinationActivity.AccessSummary,
    token: String,
    deviceId: String,
) {
    val result = runCatching { Api.entitlement(token, deviceId) }
    result.onSuccess { obj ->
        val ent = obj.optJSONObject("entitlement")
        val active = ent?.optString("status") == "active"
        // The limit is 5 when the entitlement or its deviceLimit is missing.
        val limit = ent?.optInt("deviceLimit", 5) ?: 5
        val devices = obj.optJSONArray("devices")
        // This device's slot on the account, if it is listed.
        var slot = 0
        if (devices != null) {
            for (i in 0 until devices.length()) {
                val d = devices.getJSONObject(i)
                // Falls back to the 1-based list position, so an unslotted match at index 2 shows
                // "3 of 5". If several entries match, the last one wins.
                if (d.optString("id") == deviceId) slot = d.optInt("device_slot", i + 1)
            }
        }
        if (active) {
            summary.title.text = getString(R.string.private_access_active)
            summary.title.setTextColor(cOk)
        } else {
            summary.title.text = getString(R.string.private_access_inactive)
            summary.title.setTextColor(ContextCompat.getColor(this, R.color.danger))
        }
        // A slot of 0 means this device is not listed, so the registered count is shown instead.
        summary.detail.text = if (slot > 0) {
            getString(R.string.device_x_of_y, slot, limit)
        } else {
            getString(R.string.devices_registered, devices?.length() ?: 0, limit)
        }
    }
    // On failure only the detail changes, and the title keeps its previous text.
    result.onFailure {
        summary.detail.text = getString(R.string.access_details_unavailable)
    }
}
