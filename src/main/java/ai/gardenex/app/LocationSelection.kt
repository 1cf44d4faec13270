package ai.gardenex.app

/**
 * A null locationId is allowed, and equality compares the wrapped value.
 */
data class LocationSelection(val locationId: String?)
