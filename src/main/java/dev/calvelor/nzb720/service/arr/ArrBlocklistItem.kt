/*
 * Holds one blocklist entry with a nullable date and nullable movie and series ids, and keeps the
 * whole object in raw.
 */
package dev.calvelor.nzb720.service.arr

import java.time.Instant

data class ArrBlocklistItem(
    val id: Long,
    val sourceTitle: String,
    val date: Instant?,
    val movieId: Long?,
    val seriesId: Long?,
    val episodeIds: List<Long>,
    val downloadId: String?,
    val raw: ArrJson.Object,
)
