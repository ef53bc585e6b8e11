/*
 * Chooses the first history request for a Radarr or Sonarr item and, for episodes, decides whether
 * a failed request should fall back to series history. Any other service or item kind is rejected
 * with IllegalArgumentException.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceKind

object ArrTimelinePagination {
    fun initial(
        serviceKind: ServiceKind,
        item: ItemRef,
        pageSize: Int = 100,
    ): ArrTimelineFetchPlan =
        when (serviceKind) {
            ServiceKind.RADARR -> {
                require(item.kind == ItemKind.MOVIE) { "Radarr item timelines require a movie" }
                ArrTimelineFetchPlan.RadarrMovie(item)
            }

            ServiceKind.SONARR -> when (item.kind) {
                ItemKind.SERIES -> ArrTimelineFetchPlan.SonarrSeries(item)
                ItemKind.EPISODE -> ArrTimelineFetchPlan.SonarrEpisode(item, page = 1, pageSize = pageSize)
                else -> throw IllegalArgumentException("Sonarr timelines require a series or episode")
            }

            else -> throw IllegalArgumentException("Only Radarr and Sonarr use this history planner")
        }

    /**
     * Returns a fallback plan only for an episode item whose failure status is 400, 404 or 422,
     * and null otherwise. A blank seriesId passes this check but is rejected by the fallback's
     * init.
     */
    fun episodeFallback(
        item: ItemRef,
        seriesId: String,
        failure: ServiceFailure,
    ): ArrTimelineFetchPlan.SonarrEpisodeFallback? =
        seriesId.takeIf {
            item.kind == ItemKind.EPISODE && failure.statusCode in EPISODE_FALLBACK_HTTP_STATUSES
        }?.let { ArrTimelineFetchPlan.SonarrEpisodeFallback(item, it) }

    private val EPISODE_FALLBACK_HTTP_STATUSES = setOf(400, 404, 422)
}
