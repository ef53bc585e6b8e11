/*
 * Outcome of an enrollment change: enrolled, revoked, or failed with a message string.
 */
package dev.calvelor.nzb720.features.settings

sealed interface PollingEnrollmentResult {
    data object Enrolled : PollingEnrollmentResult
    data object Revoked : PollingEnrollmentResult
    data class Failed(val safeMessage: String) : PollingEnrollmentResult
}
