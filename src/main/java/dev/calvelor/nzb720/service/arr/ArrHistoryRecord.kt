/*
 * One history entry's typed fields plus its whole ArrJson object; the movie, series and episode
 * ids may be null.
 */
package dev.calvelor.nzb720.service.arr

import java.time.Instant

data class ArrHistoryRecord(
    val id: Long,
    val eventType: String,
    val date: Instant,
    val movieId: Long?,
    val seriesId: Long?,
    val episodeId: Long?,
    val sourceTitle: String?,
    val downloadId: String?,
    val raw: ArrJson.Object
)
