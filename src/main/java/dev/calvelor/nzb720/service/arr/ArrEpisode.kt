/*
 * Carries one episode's ids, season and episode numbers, monitoring and file state, optional air
 * time and raw JSON.
 */
package dev.calvelor.nzb720.service.arr

import java.time.Instant

data class ArrEpisode(
    val id: Long,
    val seriesId: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val monitored: Boolean,
    val hasFile: Boolean,
    val airDateUtc: Instant?,
    val raw: ArrJson.Object,
)
