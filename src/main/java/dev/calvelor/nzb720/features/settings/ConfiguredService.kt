/*
 * Holds one saved service's settings and rejects a bad display name when built. The primary
 * endpoint and its fallbacks merge into one list without repeated endpoint ids. The name is
 * normalized through canonicalServiceDisplayName before it is shown. Credentials are filtered by
 * endpoint and by whether the caller is polling.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.SecretPurpose

data class ConfiguredService(
    val serviceId: ServiceId,
    val kind: ServiceKind,
    val displayName: String,
    val endpoint: ConfiguredEndpoint,
    val credentials: List<StoredCredential>,
    val wakeOnLanMac: String? = null,
    val wakeOnLanBroadcast: String? = null,
    val fallbackEndpoints: List<ConfiguredEndpoint> = emptyList(),
    val unattendedPollingEnabled: Boolean = false,
    val links: List<ConfiguredServiceLink> = emptyList(),
    val options: Map<String, String> = emptyMap(),
) {
    /**
     * Each require throws IllegalArgumentException, so a blank name, a name over 80 characters, or
     * one holding a tab or newline never produces an instance.
     */
    init {
        require(displayName.isNotBlank()) { "Configured service name cannot be blank" }
        require(displayName.length <= 80) { "Configured service name must be at most 80 characters" }
        require(displayName.none(Char::isISOControl)) { "Configured service name cannot contain control characters" }
    }

    /**
     * The primary endpoint comes first and distinctBy keeps the first of any repeat, so a fallback
     * sharing the primary's endpointId is dropped.
     */
    val endpoints: List<ConfiguredEndpoint>
        get() = (listOf(endpoint) + fallbackEndpoints)
            .distinctBy { it.endpointId }

    val canonicalDisplayName: String
        get() = canonicalServiceDisplayName(kind, displayName)
    val hasCustomDisplayName: Boolean
        get() = canonicalDisplayName != kind.displayLabel()

    /**
     * If the canonical name is "Home", the result is "Home · " followed by the kind's label; a
     * name equal to that label yields just the label.
     */
    fun presentationName(): String = if (hasCustomDisplayName) {
        "$canonicalDisplayName · ${kind.displayLabel()}"
    } else {
        kind.displayLabel()
    }

    // Credentials without an endpoint apply to every endpoint of the service.
    fun credentialsFor(endpointId: EndpointId, polling: Boolean = false): List<StoredCredential> =
        credentials.filter { credential ->
            val endpointMatches = credential.endpointId == null || credential.endpointId == endpointId
            // Polling gets only POLLING_COPY credentials and every other call gets all the rest,
            // so the two sets never overlap.
            val purposeMatches = if (polling) {
                credential.purpose == SecretPurpose.POLLING_COPY
            } else {
                credential.purpose != SecretPurpose.POLLING_COPY
            }
            endpointMatches && purposeMatches
        }
}
