/*
 * Bundles one service's public description (its kind, label, enabled flag, status code,
 * configuration generation, endpoints and credential slot descriptors) as a data class with value
 * equality.
 */
package dev.calvelor.nzb720.core.storage.presentation

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.CredentialFreeEndpoint

data class PresentationServiceDescriptor(
    val serviceId: ServiceId,
    val kind: String,
    val displayLabel: String,
    val enabled: Boolean,
    val statusCode: String,
    val configurationGeneration: String,
    val endpoints: List<CredentialFreeEndpoint>,
    val credentialSlots: List<CredentialSlotDescriptor>,
)
