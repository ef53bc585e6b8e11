/*
 * Models startup maintenance as a closed set of outcomes: three stateless phases and three that
 * carry a message.
 */
package dev.calvelor.nzb720

internal sealed interface StartupMaintenanceState {
    data object NotStarted : StartupMaintenanceState
    data object Running : StartupMaintenanceState
    data object Complete : StartupMaintenanceState

    data class AuthorizationRequired(
        val serviceId: String,
        val safeMessage: String,
    ) : StartupMaintenanceState

    data class ReentryRequired(
        val safeMessage: String,
    ) : StartupMaintenanceState

    /**
     * Only this outcome records whether a retry is allowed.
     */
    data class Recovery(
        val safeMessage: String,
        val retryable: Boolean,
    ) : StartupMaintenanceState
}
