/*
 * Closed set of startup side effects: two objects with no payload, and data classes carrying a
 * Long generation, an authorization request, or a request with its outcome.
 */
package dev.calvelor.nzb720

sealed interface StartupEffect {
    data object RunMigration : StartupEffect

    data object FlushNavigation : StartupEffect

    data class RunReadyEffects(val generation: Long) : StartupEffect

    data class LaunchAuthorization(
        val request: AuthorizationRequest,
    ) : StartupEffect

    data class CompleteAuthorization(
        val request: AuthorizationRequest,
        val outcome: AuthorizationOutcome,
    ) : StartupEffect
}
