/*
 * Closed set of startup inputs, covering theme and unlock changes, authorization queueing and
 * resolution, foreground and background moves, migration deferral, retry and completion, an
 * explicit lock and shell readiness; being sealed, a `when` over it can be exhaustive without an
 * else branch.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.ui.DesignTheme

internal sealed interface StartupEvent {
    /**
     * The theme is nullable, so this event can report a change with no theme value.
     */
    data class InputsChanged(
        val designTheme: DesignTheme?,
        val appUnlockRequired: Boolean,
    ) : StartupEvent

    data class AuthorizationQueued(
        val request: AuthorizationRequest,
    ) : StartupEvent

    data class AuthorizationResolved(
        val response: AuthorizationResponse,
    ) : StartupEvent

    data class ForegroundResumed(val appUnlockRequired: Boolean) : StartupEvent

    data object Backgrounded : StartupEvent

    data object DeferMigrationReentry : StartupEvent

    data class MigrationCompleted(
        val outcome: StartupMigrationOutcome,
    ) : StartupEvent

    data object RetryMigration : StartupEvent

    data object ExplicitLock : StartupEvent

    data object ShellReady : StartupEvent
}
