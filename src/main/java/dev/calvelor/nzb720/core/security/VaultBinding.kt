/*
 * Ties a vault secret to a service, endpoint and purpose, and validates the pairing of purpose and
 * source purpose when the binding is constructed.
 */
package dev.calvelor.nzb720.core.security

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId

public data class VaultBinding(
    val serviceId: ServiceId,
    val endpointId: EndpointId,
    val purpose: SecretPurpose,
    val sourcePurpose: SecretPurpose = purpose,
) {
    init {
        // sourcePurpose defaults to purpose, so ordinary bindings always pass; only a POLLING_COPY
        // binding may name a different source purpose.
        require(
            purpose == SecretPurpose.POLLING_COPY || sourcePurpose == purpose,
        ) {
            "Only polling-copy records may represent another credential purpose"
        }
        require(
            sourcePurpose != SecretPurpose.POLLING_COPY ||
                purpose == SecretPurpose.POLLING_COPY,
        ) {
            "Polling-copy source purpose is invalid"
        }
    }
}
