/*
 * Pairs Sonarr episode and series ids with subtitle state; season number may be absent.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.RemoteId

data class BazarrEpisodeRecord(
    val sonarrEpisodeId: RemoteId,
    val sonarrSeriesId: RemoteId,
    val title: String?,
    val subtitles: BazarrSubtitleState,
    val seasonNumber: Int? = null,
)
