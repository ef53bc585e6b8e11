/*
 * Functional interface, so a suspending lambda can resolve a vault secret reference for a service,
 * endpoint and purpose, or null.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.security.SecretPurpose

fun interface VaultReferenceResolver {
    suspend fun resolve(serviceId: ServiceId, endpointId: EndpointId, purpose: SecretPurpose): VaultSecretReference?
}
