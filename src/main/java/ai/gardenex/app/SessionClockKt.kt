@file:JvmName("SessionClockKt")

package ai.gardenex.app

/**
 * A revoked or inactive device ends the session; any other failure code, including an
 * unknown or missing one, is retried.
 */
fun leaseFailureAction(apiCode: String?): LeaseFailureAction =
    when (apiCode) {
        "DEVICE_REVOKED", "NOT_ACTIVE" -> LeaseFailureAction.TERMINATE
        else -> LeaseFailureAction.RETRY
    }
