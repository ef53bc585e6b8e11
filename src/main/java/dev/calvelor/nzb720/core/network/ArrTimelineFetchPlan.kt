/*
 * Describes each history request to make for an item, with each case building its relative request
 * path from the item's remote ID. Radarr movies and Sonarr series each take one call, while Sonarr
 * episodes are paged and next() gives the following page.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.ItemRef

sealed interface ArrTimelineFetchPlan {
    val item: ItemRef
    val relativePath: String

    data class RadarrMovie(override val item: ItemRef) : ArrTimelineFetchPlan {
        override val relativePath: String =
            "/api/v3/history/movie?movieId=${item.remoteId.value.queryValue()}&includeMovie=false"
    }

    data class SonarrSeries(override val item: ItemRef) : ArrTimelineFetchPlan {
        override val relativePath: String =
            "/api/v3/history/series?seriesId=${item.remoteId.value.queryValue()}&includeSeries=true&includeEpisode=true"
    }

    /**
     * Used when an episode's own history cannot be read; it requests the whole parent series by
     * the given ID instead.
     */
    data class SonarrEpisodeFallback(
        override val item: ItemRef,
        val seriesId: String,
    ) : ArrTimelineFetchPlan {
        init {
            require(seriesId.isNotBlank()) { "Episode history fallback requires a series ID" }
        }

        override val relativePath: String =
            "/api/v3/history/series?seriesId=${seriesId.queryValue()}&includeSeries=true&includeEpisode=true"
    }

    data class SonarrEpisode(
        override val item: ItemRef,
        val page: Int,
        val pageSize: Int,
    ) : ArrTimelineFetchPlan {
        init {
            require(page >= 1) { "Sonarr history pages start at 1" }
            require(pageSize in 1..500) { "Sonarr history page size is out of range" }
        }

        override val relativePath: String =
            "/api/v3/history?episodeId=${item.remoteId.value.queryValue()}" +
                "&includeSeries=true&includeEpisode=true&page=$page&pageSize=$pageSize"

        /**
         * Advances only while earlier pages cover fewer than totalRecords and the last page was
         * non-empty. For example, page 2 of size 100 with 250 total gives page 3, while page 3
         * (300 ≥ 250) gives null.
         */
        fun next(totalRecords: Int, received: Int): SonarrEpisode? {
            require(totalRecords >= 0) { "Total records cannot be negative" }
            require(received >= 0) { "Received records cannot be negative" }
            return takeIf { page * pageSize < totalRecords && received != 0 }
                ?.copy(page = page + 1)
        }
    }
}
