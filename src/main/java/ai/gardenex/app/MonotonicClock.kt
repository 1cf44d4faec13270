/*
 * A single-method interface returning a time in milliseconds, so a lambda can implement it.
 */
package ai.gardenex.app

fun interface MonotonicClock {
    fun nowMillis(): Long
}
