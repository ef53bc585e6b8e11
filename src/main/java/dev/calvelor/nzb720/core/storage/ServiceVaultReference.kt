/*
 * Identifies one stored vault secret by its service, endpoint and purpose; sourcePurpose defaults
 * to purpose.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultId

data class ServiceVaultReference(
    val id: VaultId,
    val serviceId: ServiceId,
    val endpointId: EndpointId,
    val purpose: SecretPurpose,
    val sourcePurpose: SecretPurpose = purpose,
    val metadata: String? = null,
)
