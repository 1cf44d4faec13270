package ai.gardenex.app

import android.os.SystemClock

/**
 * Owns the session timer state: the start of the running segment and the time
 * accumulated by earlier, paused segments.
 */
class SessionClock(private val clock: MonotonicClock = MonotonicClock { SystemClock.elapsedRealtime() }) {

    var startedAtMillis = 0L
        private set
    private var elapsedBeforePauseMillis = 0L

    val isRunning: Boolean get() = startedAtMillis > 0L

    /** Adopt a persisted start only if it lies between 1 and now; otherwise clear it. */
    fun restore(savedStartedAtMillis: Long) {
        // Rejects 0, negatives and starts later than now, such as one stamped in an earlier boot
        // with a larger elapsed time.
        startedAtMillis = savedStartedAtMillis.takeIf { it in 1..clock.nowMillis() } ?: 0L
    }

    /** Start a new segment; if one is already running, keep its timestamp idempotently. */
    fun start(): Long {
        // Held at 1 or more because 0 means not running.
        if (!isRunning) startedAtMillis = clock.nowMillis().coerceAtLeast(1L)
        return startedAtMillis
    }

    fun pause() {
        if (!isRunning) return
        // Clamped so a clock reading below the start cannot subtract time.
        elapsedBeforePauseMillis += (clock.nowMillis() - startedAtMillis).coerceAtLeast(0L)
        startedAtMillis = 0L
    }

    fun reset() {
        startedAtMillis = 0L
        elapsedBeforePauseMillis = 0L
    }

    fun elapsedSeconds(): Long {
        val runningMillis = if (isRunning) {
            (clock.nowMillis() - startedAtMillis).coerceAtLeast(0L)
        } else {
            0L
        }
        // Truncates: 1999 ms gives 1 second.
        return (elapsedBeforePauseMillis + runningMillis) / 1_000L
    }
}

/**
 * A revoked or inactive device ends the session; any other failure code, including an
 * unknown or missing one, is retried.
 */
fun leaseFailureAction(apiCode: String?): LeaseFailureAction =
    when (apiCode) {
        "DEVICE_REVOKED", "NOT_ACTIVE" -> LeaseFailureAction.TERMINATE
        else -> LeaseFailureAction.RETRY
    }
