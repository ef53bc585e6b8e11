/*
 * Models the ways a download client request can authenticate, as a closed set of variants. Every
 * variant but None carries a CredentialHandle, and the others add request-specific names or a
 * position, with defaults.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.CredentialHandle

/**
 * Sealed, so a when over these variants can be exhaustive without an else branch.
 */
sealed interface DownloadAuthentication {
    /**
     * The only variant that carries no credential.
     */
    data object None : DownloadAuthentication
    data class Basic(
        val credential: CredentialHandle,
    ) : DownloadAuthentication
    data class ApiKeyQuery(
        val credential: CredentialHandle,
        val parameterName: String = "apikey",
    ) : DownloadAuthentication
    data class SessionCookie(
        val credential: CredentialHandle,
        val namespace: String,
    ) : DownloadAuthentication
    data class FormCredentials(
        val credential: CredentialHandle,
        val usernameField: String = "username",
        val passwordField: String = "password",
    ) : DownloadAuthentication
    data class JsonRpcPassword(
        val credential: CredentialHandle,
        val parameterIndex: Int = 0,
    ) : DownloadAuthentication
}
