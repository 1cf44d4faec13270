package ai.gardenex.app

/**
 * Allows only one activation request to be in progress at a time.
 *
 * The flag is checked and set atomically under a monitor so exactly one
 * caller is admitted. Call [begin] before starting the work and [finish]
 * once when it ends.
 */
class ActivationRequestGate {

    @Volatile
    private var active = false

    /**
     * Marks a new activation request as in progress if none already is.
     *
     * Returns true if this call started the request (the caller may begin work);
     * false if one was already in progress (the caller must not start another).
     */
    @Synchronized
    fun begin(): Boolean {
        // The check and the set run under the same monitor as finish, so two callers can never
        // both see false.
        if (active) return false
        active = true
        return true
    }

    /** Marks the in-progress activation request finished so a later one may start. */
    @Synchronized
    fun finish() {
        // This must run on every exit path, failures included, or begin returns false forever.
        // Repeating it just leaves the flag false.
        active = false
    }
}
