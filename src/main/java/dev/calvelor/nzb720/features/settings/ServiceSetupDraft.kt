/*
 * Holds one service's endpoint, fallbacks, Wake-on-LAN fields, links and options, and rejects
 * invalid values in its initializer, so a constructed instance has passed every check; both name
 * properties derive from canonicalServiceDisplayName.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind

/** Service definition, validated on construction. */
data class ServiceSetupDraft(
    val serviceId: ServiceId,
    val kind: ServiceKind,
    val displayName: String? = null,
    val endpoint: EndpointDraft,
    val fallbackEndpoints: List<EndpointDraft> = emptyList(),
    val wakeOnLanMac: String? = null,
    val wakeOnLanBroadcast: String? = null,
    val links: List<ConfiguredServiceLink> = emptyList(),
    val options: Map<String, String> = emptyMap(),
) {
    init {
        // A null or whitespace-only name skips these checks; the trimmed text is checked, but the
        // untrimmed value is stored.
        displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
            require(value.length in 1..80) {
                "Service name must contain 1 to 80 characters"
            }
            require(value.none { character -> character.isISOControl() }) {
                "Service name cannot contain control characters"
            }
        }
        // Each role may appear once: two links with the same role give one distinct role against a
        // size of 2, which fails.
        require(links.map { it.role }.distinct().size == links.size) {
            "A linked integration can target only one Arr service for each role"
        }
        // A key is a lowercase letter then up to 63 lowercase letters, digits or hyphens, so at
        // most 64 characters.
        require(options.keys.all { Regex("[a-z][a-z0-9-]{0,63}").matches(it) }) {
            "Service option key is invalid"
        }
        // Empty values pass; longer than 4096 characters fails.
        require(options.values.all { it.length in 0..4096 && it.none { character -> character.isISOControl() } }) {
            "Service option value is invalid"
        }
    }

    /** Optional alias, or null when it equals the service kind's default label. */
    val localDisplayName: String?
        get() = canonicalServiceDisplayName(kind, displayName).takeUnless { it == kind.displayLabel() }

    /** Canonical display name for this service kind. */
    val effectiveDisplayName: String
        get() = canonicalServiceDisplayName(kind, displayName)

    companion object {
        // Passes the option-key pattern above.
        const val TRAKT_USERNAME_OPTION: String = "trakt-username"

    }
}
