/*
 * Holds per-indexer Prowlarr statistics; every count and the average response time are nullable.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

internal data class ProwlarrIndexerStats(
    val indexerId: String,
    val numberOfQueries: Long?,
    val numberOfGrabs: Long?,
    val numberOfFailures: Long?,
    val averageResponseTime: Double?,
)
