/*
 * Two-valued outcome for a lease failure: retry or terminate.
 */
package ai.gardenex.app

enum class LeaseFailureAction { RETRY, TERMINATE }
