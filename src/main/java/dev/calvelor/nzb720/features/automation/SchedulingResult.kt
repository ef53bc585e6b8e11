/*
 * Outcome of applying a schedule: scheduled, cancelled, or failed with a message.
 */
package dev.calvelor.nzb720.features.automation

sealed interface SchedulingResult {
    data object Scheduled : SchedulingResult

    data object Cancelled : SchedulingResult

    data class Failed(
        val safeMessage: String,
    ) : SchedulingResult
}
