/*
 * Health snapshot for one service: its kind, its connection state, a detail text and an optional
 * time of the check.
 */
package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import java.time.Instant

data class DashboardServiceHealth(
    val serviceId: ServiceId,
    val label: String,
    val kind: ServiceKind,
    val state: DashboardConnectionState,
    val detail: String,
    val checkedAt: Instant?,
)
