/*
 * Carries an episode's subtitle state with its Sonarr episode, series and service ids, but no
 * season number.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId

data class BazarrEpisodeSubtitle(
    val sonarrEpisodeId: RemoteId,
    val sonarrSeriesId: RemoteId,
    val sonarrServiceId: ServiceId,
    val title: String?,
    val subtitles: BazarrSubtitleState,
)
