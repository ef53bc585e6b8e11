/*
 * Resolves the polling-copy vault secret reference for a service by scanning its account-store
 * slots for one matching the endpoint and source purpose.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.security.SecretPurpose

internal class PollingCopyVaultResolver(private val graph: AppGraph) : VaultReferenceResolver {
    /**
     * Only the first matching slot is used, so later duplicates are ignored; null comes back when
     * no slot matches, including when the service has no slots.
     */
    override suspend fun resolve(
        serviceId: ServiceId,
        endpointId: EndpointId,
        sourcePurpose: SecretPurpose,
    ): VaultSecretReference? = graph.accountStore.vaultReferenceSlots(serviceId)
        .firstOrNull { slot ->
            slot.endpointId == endpointId &&
                slot.purpose == dev.calvelor.nzb720.core.security.SecretPurpose.POLLING_COPY &&
                slot.sourcePurpose == sourcePurpose
        }?.let {
            // The purpose copied here is always POLLING_COPY because the filter above admits no
            // other.
            VaultSecretReference(
                id = it.id,
                purpose = it.purpose,
                sourcePurpose = it.sourcePurpose,
            )
        }
}
