/*
 * Records which vault and handle hold a secret, for what purpose and optionally which endpoint,
 * and checks at construction that only custom-header credentials carry a header name.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultId

data class StoredCredential(
    val purpose: SecretPurpose,
    val vaultId: VaultId,
    val handle: CredentialHandle,
    val endpointId: EndpointId? = null,
    val sourcePurpose: SecretPurpose = purpose,
    val headerName: String? = null,
) {
    init {
        // Both purposes are checked, so a credential copied from a custom-header source still
        // needs its header name; a breach makes require throw IllegalArgumentException.
        if (
            purpose == SecretPurpose.CUSTOM_HEADER ||
            sourcePurpose == SecretPurpose.CUSTOM_HEADER
        ) {
            require(headerName != null) { "Custom-header credential is missing its header name" }
            validateAuthenticationHeaderName(headerName)
        } else {
            require(headerName == null) { "Only custom-header credentials may store a header name" }
        }
    }
}
