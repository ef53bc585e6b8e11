/*
 * Holds one Prowlarr history record. Only id and title are required, and every other field may be
 * null.
 */
package dev.calvelor.nzb720.service.indexer

import java.time.Instant

data class ProwlarrHistoryEntry(
    val id: String,
    val title: String,
    val indexerId: String?,
    val indexerName: String?,
    val eventType: String?,
    val successful: Boolean?,
    val downloadId: String?,
    val occurredAt: Instant?,
)
