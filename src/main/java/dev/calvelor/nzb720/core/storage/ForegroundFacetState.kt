/*
 * Holds the success, attempt, failure and retry timestamps for one refresh facet.
 */
package dev.calvelor.nzb720.core.storage

import java.time.Instant

data class ForegroundFacetState(
    val lastSuccessAt: Instant?,
    val lastAttemptAt: Instant?,
    val failureCount: Int,
    val retryAfter: Instant?,
)
