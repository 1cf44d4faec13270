package ai.gardenex.app

/**
 * Time source that returns milliseconds as a Long, behind an interface so implementations can
 * vary.
 */
internal interface MonotonicClock {
    fun nowMillis(): Long
}
