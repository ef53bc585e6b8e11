/*
 * Holds one movie record with its commonly used fields as typed values beside the full JSON object
 * in raw.
 */
package dev.calvelor.nzb720.service.arr

import java.time.Instant

data class ArrMovie(
    val id: Long,
    val title: String,
    val year: Int?,
    val monitored: Boolean,
    val hasFile: Boolean,
    val status: String?,
    val qualityProfileId: Long?,
    val rootFolderPath: String?,
    val tmdbId: Long?,
    val tags: List<Long>,
    val added: Instant?,
    val raw: ArrJson.Object,
)
