/*
 * Holds per-service, per-facet refresh bookkeeping: configuration generation, last success and
 * attempt times, failure count, retry-after time and freshness code.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

data class PresentationRefreshRecord(
    val serviceId: ServiceId,
    val configurationGeneration: String,
    val facet: String,
    val lastSuccessAt: Instant?,
    val lastAttemptAt: Instant?,
    val failureCount: Int,
    val retryAfter: Instant?,
    val freshnessCode: String,
)
