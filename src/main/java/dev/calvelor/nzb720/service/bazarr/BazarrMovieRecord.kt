/*
 * Bazarr movie data keyed by Radarr id, with an optional title.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.RemoteId

internal data class BazarrMovieRecord(
    val radarrId: RemoteId,
    val title: String?,
    val subtitles: BazarrSubtitleState,
)
