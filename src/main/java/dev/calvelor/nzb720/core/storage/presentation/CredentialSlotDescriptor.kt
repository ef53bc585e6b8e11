/*
 * Carries a credential slot's fields with a typed EndpointId; being a data class, equality and
 * hashCode compare all ten properties.
 */
package dev.calvelor.nzb720.core.storage.presentation

import dev.calvelor.nzb720.core.model.EndpointId

data class CredentialSlotDescriptor(
    val slotId: String,
    val endpointId: EndpointId,
    val purpose: String,
    val sourcePurpose: String,
    val accessClass: String,
    val authenticationKind: String,
    val placement: String,
    val vaultId: String,
    val aadVersion: Int,
    val authorizationDescriptorDigest: String,
)
