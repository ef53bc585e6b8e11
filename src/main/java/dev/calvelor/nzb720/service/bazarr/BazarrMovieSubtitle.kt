/*
 * Result of resolveMovie: the matched Radarr movie id, its Radarr service, title and subtitle
 * state.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId

internal data class BazarrMovieSubtitle(
    val radarrMovieId: RemoteId,
    val radarrServiceId: ServiceId,
    val title: String?,
    val subtitles: BazarrSubtitleState,
)
