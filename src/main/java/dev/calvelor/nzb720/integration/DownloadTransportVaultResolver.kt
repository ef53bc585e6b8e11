/*
 * Finds the vault secret reference for a service endpoint and secret purpose among the account
 * store's reference slots for that service.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.security.SecretPurpose

internal class DownloadTransportVaultResolver(
    private val graph: AppGraph,
) : VaultReferenceResolver {
    /**
     * Takes the first slot whose endpoint matches and whose purpose and sourcePurpose both equal
     * the requested purpose; a slot with a differing sourcePurpose is skipped. Returns null when
     * no slot qualifies.
     */
    override suspend fun resolve(
        serviceId: ServiceId,
        endpointId: EndpointId,
        purpose: SecretPurpose,
    ): VaultSecretReference? =
        graph.accountStore.vaultReferenceSlots(serviceId)
            .firstOrNull { slot ->
                slot.endpointId == endpointId &&
                    slot.purpose == purpose &&
                    slot.sourcePurpose == purpose
            }
            ?.let { slot ->
                VaultSecretReference(slot.id, slot.purpose, slot.sourcePurpose)
            }
}
