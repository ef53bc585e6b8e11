/*
 * Closed set of ways a startup migration can end; every case except Complete carries a message.
 */
package dev.calvelor.nzb720

internal sealed interface StartupMigrationOutcome {
    data object Complete : StartupMigrationOutcome
    data class AuthorizationRequired(
        val serviceId: String,
        val safeMessage: String
    ) : StartupMigrationOutcome

    data class ReentryRequired(val safeMessage: String) : StartupMigrationOutcome
    /**
     * retryable defaults to true unless the constructor is given false.
     */
    data class RecoveryRequired(
        val safeMessage: String,
        val retryable: Boolean = true
    ) : StartupMigrationOutcome
}
