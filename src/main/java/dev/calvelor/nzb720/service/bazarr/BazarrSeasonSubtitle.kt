/*
 * Groups one Sonarr season's episode subtitle records with the series id, season number and Sonarr
 * service id.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId

internal data class BazarrSeasonSubtitle(
    val sonarrSeriesId: RemoteId,
    val seasonNumber: Int,
    val sonarrServiceId: ServiceId,
    val episodes: List<BazarrEpisodeSubtitle>,
)
