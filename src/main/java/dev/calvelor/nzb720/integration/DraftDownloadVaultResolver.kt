/*
 * Resolves a vault secret reference for a service endpoint by looking only at the single draft
 * configuration this resolver holds. A request for any other service id yields null, as does an
 * endpoint without a stored credential whose source purpose equals the requested purpose.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.features.settings.ConfiguredService

/** Resolves vault references only from the draft configuration's own stored credentials. */
internal class DraftDownloadVaultResolver(
    private val configuration: ConfiguredService,
) : VaultReferenceResolver {
    override suspend fun resolve(
        serviceId: ServiceId,
        endpointId: EndpointId,
        purpose: SecretPurpose,
    ): VaultSecretReference? {
        val scopedConfiguration = configuration.takeIf { it.serviceId == serviceId }
        // If several stored credentials share that source purpose, only the first in list order is
        // used, and its purpose and source purpose are both copied into the result.
        val reference = scopedConfiguration?.credentialsFor(endpointId)
            ?.firstOrNull { it.sourcePurpose == purpose }
        return reference?.let {
            VaultSecretReference(it.vaultId, it.purpose, it.sourcePurpose)
        }
    }
}
