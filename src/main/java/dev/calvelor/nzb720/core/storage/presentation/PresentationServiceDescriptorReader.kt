/*
 * Builds a PresentationServiceDescriptor from the stored service row and the endpoint and
 * credential slot rows of its current configurationGeneration. A missing service yields Missing. A
 * service already marked for repair, or any failure while decoding, yields
 * ConfigurationRepairRequired with INVALID_PUBLIC_CONFIGURATION. Anything else yields Available.
 */
package dev.calvelor.nzb720.core.storage.presentation

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.CredentialFreeEndpoint

class PresentationServiceDescriptorReader(private val dao: PresentationConfigurationDao) {
    suspend fun read(serviceId: ServiceId): PresentationDescriptorResult {
        // The service row comes first because its configurationGeneration picks which endpoint and
        // slot rows are read.
        val service = dao.service(serviceId.value) ?: return PresentationDescriptorResult.Missing
        // The stored status is compared with the enum name, and a match returns before any
        // endpoint or slot is read.
        if (service.statusCode == ConfigurationStatus.CONFIGURATION_REPAIR_REQUIRED.name) {
            return PresentationDescriptorResult.ConfigurationRepairRequired(
                serviceId,
                PublicPersistenceError.INVALID_PUBLIC_CONFIGURATION.name,
            )
        }
        // Any exception thrown in this block is folded into ConfigurationRepairRequired instead of
        // escaping. That covers the DAO reads, EndpointRole.valueOf on an unknown role,
        // fromStoredComponents and both require checks.
        return runCatching {
            val endpoints = dao.endpoints(service.serviceId, service.configurationGeneration)
                .map {
                    CredentialFreeEndpoint.fromStoredComponents(
                        serviceId, EndpointId(it.endpointId), EndpointRole.valueOf(it.role), it.routeOrder, it.fallbackGroup,
                        it.scheme, it.canonicalHost, it.port, it.basePath, it.cleartextOptIn, it.trustFingerprint,
                    )
                }
            // With zero endpoints the whole configuration counts as invalid, so every Available
            // descriptor has at least one endpoint.
            require(endpoints.isNotEmpty()) { "No valid endpoint" }
            val slots = dao.credentialSlots(service.serviceId, service.configurationGeneration).map {
                // Each slot must name an endpoint read above, and a single dangling slot rejects
                // the whole descriptor.
                require(endpoints.any { endpoint -> endpoint.endpointId == EndpointId(it.endpointId) }) {
                    "Credential slot endpoint is unavailable"
                }
                CredentialSlotDescriptor(
                    it.slotId, EndpointId(it.endpointId), it.purpose, it.sourcePurpose, it.accessClass, it.authenticationKind,
                    it.placement, it.vaultId, it.aadVersion, it.authorizationDescriptorDigest,
                )
            }
            PresentationServiceDescriptor(
                serviceId, service.kind, service.displayLabel, service.enabled,
                service.statusCode, service.configurationGeneration, endpoints, slots,
            )
        }.fold(
            { PresentationDescriptorResult.Available(it) },
            {
                PresentationDescriptorResult.ConfigurationRepairRequired(
                    serviceId,
                    PublicPersistenceError.INVALID_PUBLIC_CONFIGURATION.name,
                )
            },
        )
    }
}
