/*
 * Snapshot of one service's queue: pending and active counts, plus an optional transfer-rate text
 * and an optional update time.
 */
package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

data class DashboardQueueSummary(
    val serviceId: ServiceId,
    val serviceLabel: String,
    val pendingCount: Int,
    val activeCount: Int,
    val transferRate: String?,
    val updatedAt: Instant?,
) {
    /**
     * A negative count fails construction with IllegalArgumentException; zero is allowed.
     */
    init {
        require(pendingCount >= 0) { "pendingCount cannot be negative" }
        require(activeCount >= 0) { "activeCount cannot be negative" }
    }
}
