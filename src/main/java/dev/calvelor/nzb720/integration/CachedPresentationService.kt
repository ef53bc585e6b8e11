/*
 * Immutable cached display record of one service. Both timestamps are nullable, so readers must
 * handle a missing probe or sync time.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import java.time.Instant

data class CachedPresentationService(
    val serviceId: ServiceId,
    val kind: ServiceKind,
    val label: String,
    val statusCode: String,
    val configurationGeneration: String,
    val lastProbeAt: Instant?,
    val lastSyncAt: Instant?,
)
