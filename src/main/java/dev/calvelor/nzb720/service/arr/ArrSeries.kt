/*
 * Typed view of one series; nullable fields may be absent, and the full source JSON stays in raw.
 */
package dev.calvelor.nzb720.service.arr

import java.time.Instant

data class ArrSeries(
    val id: Long,
    val title: String,
    val year: Int?,
    val monitored: Boolean,
    val status: String?,
    val qualityProfileId: Long?,
    val rootFolderPath: String?,
    val tvdbId: Long?,
    val tags: List<Long>,
    val added: Instant?,
    val raw: ArrJson.Object,
)
