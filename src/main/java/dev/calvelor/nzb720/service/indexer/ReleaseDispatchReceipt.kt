package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

/**
 * Where a release went and the queue ids the downloader gave it.
 */
data class ReleaseDispatchReceipt(
    val serviceId: ServiceId,
    val queueItemIds: List<String>,
    val dispatchedAt: Instant,
)
