/*
 * Describes actions that need authorization, each with a request ID, plus the service or operation
 * it concerns.
 */
package dev.calvelor.nzb720

sealed interface AuthorizationRequest {
    val requestId: String
    data class AppUnlock(override val requestId: String) : AuthorizationRequest
    data class LegacyCredentialMigration(override val requestId: String, val serviceId: String) : AuthorizationRequest
    data class SensitiveSettingsOperation(override val requestId: String, val operationId: String) : AuthorizationRequest
}
