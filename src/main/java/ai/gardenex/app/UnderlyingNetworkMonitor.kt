package ai.gardenex.app

/**
 * Tracks whether any validated non-VPN network is available, from the
 * network ids the caller reports. Every entry point returns whether
 * availability was lost, restored or left unchanged.
 *
 * [SYNTHETIC] stands in for an underlying network whose id is unknown,
 * when only a boolean availability is reported.
 */
class UnderlyingNetworkMonitor {

    enum class Change { UNCHANGED, LOST, RESTORED }

    private companion object {
        const val SYNTHETIC: Long = -1L
    }

    var isAirplaneModeOn = false
        private set
    var isAvailable = false
        private set
    /**
     * A set, so repeated reports of one id count once; availability means the set is non-empty.
     */
    private val validatedPhysical = linkedSetOf<Long>()

    /** A non-VPN network reported usable (caller checks VPN exclusion). */
    fun onUsableNetwork(networkId: Long): Change = recompute {
        validatedPhysical += networkId
    }

    /** A non-VPN network reported unusable. */
    fun onUnusableNetwork(networkId: Long): Change = recompute {
        validatedPhysical -= networkId
    }

    /** Records airplane mode; entering it forgets all tracked ids. */
    fun onAirplaneModeChanged(on: Boolean): Change = recompute {
        isAirplaneModeOn = on
        // Turning airplane mode off restores nothing; ids must be reported again.
        if (on) validatedPhysical.clear()
    }

    /**
     * Snapshot: complete usable physical set plus airplane flag, replacing
     * the accumulated state.
     */
    fun resync(usableNetworkIds: Collection<Long>, airplaneOn: Boolean): Change = recompute {
        isAirplaneModeOn = airplaneOn
        validatedPhysical.clear()
        validatedPhysical += usableNetworkIds
    }

    /** Boolean entry: tracks only the synthetic id when true. */
    fun update(hasValidatedUnderlyingNetwork: Boolean): Change = recompute {
        // This replaces every tracked id, including ids added by the per-network calls.
        validatedPhysical.clear()
        if (hasValidatedUnderlyingNetwork) validatedPhysical += SYNTHETIC
    }

    private fun recompute(mutate: () -> Unit): Change {
        val was = isAvailable
        mutate()
        // Availability follows only the id set, never the airplane flag.
        isAvailable = validatedPhysical.isNotEmpty()
        return when {
            !was && isAvailable -> Change.RESTORED
            was && !isAvailable -> Change.LOST
            else -> Change.UNCHANGED
        }
    }
}
