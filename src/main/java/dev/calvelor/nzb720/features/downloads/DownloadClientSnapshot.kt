/*
 * Captures one download client's state at a moment: its queue and history entries, the operations
 * it supports, categories, limits, disk space and connection count, and flags for cached data and
 * an authoritative queue.
 */
package dev.calvelor.nzb720.features.downloads

import java.time.Instant

data class DownloadClientSnapshot(
    val client: DownloadClientRef,
    val connection: ClientConnection,
    val queue: List<DownloadEntry>,
    val history: List<DownloadEntry>,
    val capabilities: Set<DownloadOperation>,
    val historyCapability: HistoryCapability = HistoryCapability.Unknown,
    val categories: List<String> = emptyList(),
    val limits: DownloadLimits = DownloadLimits(),
    val freeBytes: Long? = null,
    val totalBytes: Long? = null,
    val activeConnections: Int? = null,
    val lastUpdatedAt: Instant? = null,
    val isCached: Boolean = false,
    val queueIsAuthoritative: Boolean = false,
) {
    /**
     * Each require throws IllegalArgumentException when freeBytes, totalBytes or activeConnections
     * is negative; null and zero both pass.
     */
    init {
        require(freeBytes == null || freeBytes >= 0) { "freeBytes cannot be negative" }
        require(totalBytes == null || totalBytes >= 0) { "totalBytes cannot be negative" }
        require(activeConnections == null || activeConnections >= 0) { "activeConnections cannot be negative" }
    }
}
