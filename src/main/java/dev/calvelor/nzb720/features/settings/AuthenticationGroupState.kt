/*
 * Pairs a service kind with the chosen authentication mode and derives the credential shape and
 * field list from them on each read. validate then checks that submitted credential drafts match
 * that shape exactly.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.SecretPurpose

data class AuthenticationGroupState(
    val kind: ServiceKind,
    val selectedMode: AuthenticationMode = AuthenticationMode.SERVICE_DEFAULT,
) {
    val shape: CredentialShape
        get() = selectedMode.shape(kind)

    val fields: List<AuthenticationField>
        get() = shape.fields()

    /**
     * Only the drafts' purposes are checked, not their values. Single-purpose shapes compare whole
     * lists, while two-purpose shapes accept either order and use the size check to reject
     * duplicates.
     */
    fun validate(credentials: List<CredentialDraft>): SetupFormValidation {
        val purposes = credentials.map { it.purpose }
        val valid = when (shape) {
            CredentialShape.API_KEY -> purposes == listOf(SecretPurpose.API_KEY)
            // For example, [PASSWORD, API_KEY] passes, but [API_KEY, API_KEY, PASSWORD] fails
            // because its size is three.
            CredentialShape.TRAKT_OAUTH -> purposes.toSet() == setOf(
                SecretPurpose.API_KEY,
                SecretPurpose.PASSWORD,
            ) && purposes.size == 2
            CredentialShape.USER_PASSWORD -> purposes.toSet() == setOf(
                SecretPurpose.USERNAME,
                SecretPurpose.PASSWORD,
            ) && purposes.size == 2
            CredentialShape.PASSWORD -> purposes == listOf(SecretPurpose.PASSWORD)
            // Accepts no credentials at all or a full username and password pair, so a lone
            // username is rejected.
            CredentialShape.OPTIONAL_BASIC ->
                purposes.isEmpty() ||
                    (purposes.toSet() == setOf(SecretPurpose.USERNAME, SecretPurpose.PASSWORD) && purposes.size == 2)
            CredentialShape.CUSTOM_HEADER -> purposes == listOf(SecretPurpose.CUSTOM_HEADER)
            CredentialShape.COOKIE -> purposes == listOf(SecretPurpose.COOKIE)
            CredentialShape.NONE -> purposes.isEmpty()
        }
        return if (valid) SetupFormValidation.Valid
        else SetupFormValidation.Invalid("Enter only the credentials selected by the authentication method.")
    }
}
