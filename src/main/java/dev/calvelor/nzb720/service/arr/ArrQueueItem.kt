/*
 * Holds one queue entry with optional movie and series ids, episode ids and its full JSON in raw.
 */
package dev.calvelor.nzb720.service.arr

data class ArrQueueItem(
    val id: Long,
    val title: String,
    val status: String?,
    val trackedDownloadId: String?,
    val protocol: String?,
    val size: Long?,
    val timeleft: String?,
    val movieId: Long?,
    val seriesId: Long?,
    val episodeIds: List<Long>,
    val raw: ArrJson.Object,
)
