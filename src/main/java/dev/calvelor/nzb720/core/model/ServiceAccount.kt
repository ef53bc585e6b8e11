/*
 * Describes a configured service on a host, and construction throws IllegalArgumentException when
 * the label or status is blank.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class ServiceAccount(
    val serviceId: ServiceId,
    val hostId: HostId,
    val kind: ServiceKind,
    val label: String,
    val authentication: AuthenticationKind,
    val version: String? = null,
    val lastProbeAt: Instant? = null,
    val lastSyncAt: Instant? = null,
    val status: String = "unknown",
    val unattendedPollingEnabled: Boolean = false,
) {
    init {
        require(label.isNotBlank()) { "Service label cannot be blank" }
        // The default status of "unknown" passes this check, so only an explicitly blank status
        // fails.
        require(status.isNotBlank()) { "Service status cannot be blank" }
    }
}
