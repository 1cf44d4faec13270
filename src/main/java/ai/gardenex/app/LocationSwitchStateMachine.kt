/*
 * Tracks the newest pending location switch: each request that changes the target gets a higher
 * generation, and only completing that newest generation clears it, so stale completions are
 * ignored.
 */
package ai.gardenex.app

class LocationSwitchStateMachine {
    private var desired: LocationSelection? = null
    private var generation: Long = 0

    fun request(current: LocationSelection, selected: LocationSelection): Long? {
        val effectiveDesired = desired ?: current
        // Picking the pending target again, or current when none pends, returns null.
        if (selected == effectiveDesired) return null
        desired = selected
        generation += 1
        return generation
    }

    fun latest(): LocationSelection? = desired

    fun isLatest(requestGeneration: Long): Boolean = requestGeneration == generation

    fun complete(requestGeneration: Long) {
        if (isLatest(requestGeneration)) desired = null
    }
}

/** Release reason for a location switch; failed switches get their own reason. */
fun locationSwitchReleaseReason(failed: Boolean): String =
    if (failed) "location_switch_failure" else "location_switch"
