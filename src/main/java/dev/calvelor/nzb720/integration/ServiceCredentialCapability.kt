/*
 * States of a service's stored credentials: initializing, ready, or needing migration, re-entry or
 * explicit authorization. Unavailable carries a redacted code.
 */
package dev.calvelor.nzb720.integration

sealed interface ServiceCredentialCapability {
    data object Initializing : ServiceCredentialCapability

    data object Ready : ServiceCredentialCapability

    data object MigrationPending : ServiceCredentialCapability

    data object ReentryRequired : ServiceCredentialCapability

    data object ExplicitAuthorizationRequired : ServiceCredentialCapability

    data class Unavailable(val redactedCode: String) : ServiceCredentialCapability
}
