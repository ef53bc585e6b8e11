/*
 * Outcome of an automation settings update; Failed carries message text back to the caller.
 */
package dev.calvelor.nzb720.features.automation

sealed interface AutomationUpdateResult {
    data object Updated : AutomationUpdateResult

    data object PollingConsentRequired : AutomationUpdateResult

    data class Failed(
        val safeMessage: String,
    ) : AutomationUpdateResult
}
