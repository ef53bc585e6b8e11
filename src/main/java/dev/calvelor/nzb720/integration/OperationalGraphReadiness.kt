/*
 * Models the operational graph's initialization state as not requested, initializing for a given
 * reason, ready, or unavailable with a redacted code, carrying start, completion or failure times
 * and, once ready, how long initialization took.
 */
package dev.calvelor.nzb720.integration

sealed interface OperationalGraphReadiness {
    data object NotRequested : OperationalGraphReadiness

    data class Initializing(
        val reason: OperationalInitializationReason,
        val startedAtElapsedRealtimeMillis: Long,
    ) : OperationalGraphReadiness

    data class Ready(
        val initializedAtElapsedRealtimeMillis: Long,
        val initializationDurationMillis: Long,
    ) : OperationalGraphReadiness

    data class Unavailable(
        val redactedCode: String,
        val failedAtElapsedRealtimeMillis: Long,
    ) : OperationalGraphReadiness
}
