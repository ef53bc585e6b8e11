/*
 * Checks that the on/off flags of three optional setup sections agree with what the service setup
 * draft actually configures, and returns the first failing rule as an Invalid message. Checks run
 * in a fixed order: remote fallback, then custom TLS, then Wake-on-LAN. Within each section, a
 * flag mismatch is reported before that section's finer shape or syntax checks.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.WakeOnLan

/** Setup-scoped UI state of the optional setup sections. */
data class OptionalConfigurationState(
    val remoteFallback: OptionalSetupSectionState = OptionalSetupSectionState(),
    val customTls: OptionalSetupSectionState = OptionalSetupSectionState(),
    val wakeOnLan: OptionalSetupSectionState = OptionalSetupSectionState(),
) {
    /**
     * Each section's enabled flag must match whether its data is present, in both directions. A
     * fixed HTTPS provider also forbids both a fallback and Wake-on-LAN.
     */
    fun validate(kind: ServiceKind, draft: ServiceSetupDraft): SetupFormValidation {
        val fixedProvider = kind.fixedHttpsEndpoint() != null
        val hasRemoteFallback = draft.fallbackEndpoints.isNotEmpty()
        if (remoteFallback.enabled != hasRemoteFallback) {
            return SetupFormValidation.Invalid(
                "Enable remote HTTPS fallback only when a remote endpoint is configured.",
            )
        }
        // Exactly one fallback endpoint with role REMOTE is allowed. Two endpoints, or one with
        // any other role, fail here.
        if (hasRemoteFallback && (
                draft.fallbackEndpoints.size != 1 ||
                    draft.fallbackEndpoints.single().role != EndpointRole.REMOTE
                )
        ) {
            return SetupFormValidation.Invalid("Configure one remote HTTPS fallback endpoint.")
        }
        if (fixedProvider && hasRemoteFallback) {
            return SetupFormValidation.Invalid(
                "This provider uses its fixed HTTPS API endpoint.",
            )
        }
        val endpoints = listOf(draft.endpoint) + draft.fallbackEndpoints
        // The main endpoint counts too, so a reviewed certificate on it alone requires customTls
        // to be enabled.
        val hasReviewedCertificate = endpoints.any { it.reviewedCertificate != null }
        if (customTls.enabled != hasReviewedCertificate) {
            return SetupFormValidation.Invalid(
                "Enable custom TLS only when a reviewed certificate is configured.",
            )
        }

        // Null or whitespace-only input trims to empty and counts as not configured.
        val mac = draft.wakeOnLanMac?.trim().orEmpty()
        val broadcast = draft.wakeOnLanBroadcast?.trim().orEmpty()
        val hasWakeOnLan = mac.isNotEmpty() || broadcast.isNotEmpty()
        if (wakeOnLan.enabled != hasWakeOnLan) {
            return SetupFormValidation.Invalid(
                "Enable Wake-on-LAN only when its MAC and IPv4 broadcast are configured.",
            )
        }
        if (fixedProvider && hasWakeOnLan) {
            return SetupFormValidation.Invalid(
                "Wake-on-LAN is unavailable for this fixed external provider.",
            )
        }
        // This is reached only when at least one value is set. For example, a MAC with a blank
        // broadcast fails here rather than at the validity check.
        if (hasWakeOnLan && (mac.isEmpty() || broadcast.isEmpty())) {
            return SetupFormValidation.Invalid(
                "Wake-on-LAN requires a MAC address and IPv4 broadcast address together.",
            )
        }
        if (hasWakeOnLan && !isValidWakeOnLan(mac, broadcast)) {
            return SetupFormValidation.Invalid(
                "Wake-on-LAN requires a valid MAC and IPv4 broadcast address together.",
            )
        }
        return SetupFormValidation.Valid
    }

    // Valid only when both the MAC address and the broadcast address are accepted.
    private fun isValidWakeOnLan(mac: String, broadcast: String): Boolean = runCatching {
        // Any exception from either call marks the pair invalid, and the built packet is
        // discarded.
        WakeOnLan.magicPacket(mac)
        WakeOnLan.validateBroadcast(broadcast)
    }.isSuccess
}
