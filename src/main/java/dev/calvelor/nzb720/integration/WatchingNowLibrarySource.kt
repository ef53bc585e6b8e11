/*
 * Suspending lookups that list movies or series for one Radarr or Sonarr service, list the
 * episodes of one series, and give one item's downloaded size.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.arr.ArrEpisode
import dev.calvelor.nzb720.service.arr.ArrMovie
import dev.calvelor.nzb720.service.arr.ArrSeries

/**
 * Read-only view of the local Radarr/Sonarr library and of downloaded file sizes.
 */
interface WatchingNowLibrarySource {
    suspend fun radarrMovies(serviceId: ServiceId): List<ArrMovie>
    suspend fun sonarrSeries(serviceId: ServiceId): List<ArrSeries>
    /**
     * Episodes are scoped to one series in one Sonarr service.
     */
    suspend fun sonarrEpisodes(serviceId: ServiceId, seriesId: Long): List<ArrEpisode>
    /**
     * The result is nullable, so callers must handle an item with no known size.
     */
    suspend fun downloadedFileSize(ref: ItemRef): Long?
}
