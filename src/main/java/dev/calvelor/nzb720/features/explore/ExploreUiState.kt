package dev.calvelor.nzb720.features.explore

import dev.calvelor.nzb720.integration.WatchingNowLibraryMatch
import dev.calvelor.nzb720.service.discovery.TmdbBrowseSection
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.discovery.TraktWatchingNowResult

/**
 * One Trakt profile's watching-now result with its library match; the match is null when the
 * lookup failed or the profile is not watching anything.
 */
data class WatchingNowUiProfile(
    val profileId: String,
    val result: TraktWatchingNowResult,
    val match: WatchingNowLibraryMatch?,
)

/**
 * Everything the explore screen shows. [loadState], [message] and the `discovery*` fields belong
 * to TMDB discovery; [errorMessage] also carries the outcome of a Trakt sync; the `watching*`
 * fields hold the first profile's result beside the whole list.
 */
data class ExploreUiState(
    val section: ExploreSection = ExploreSection.DISCOVER,
    val loadState: ExploreLoadState = ExploreLoadState.IDLE,
    val message: String? = null,
    val errorMessage: String? = null,
    val discoveryQuery: String = "",
    val discoverySection: TmdbBrowseSection = TmdbBrowseSection.TRENDING,
    val discoveryMediaType: TmdbMediaType = TmdbMediaType.MOVIE,
    val discovery: List<TmdbMedia> = emptyList(),
    val discoveryPage: Int = 1,
    val discoveryNextPage: Int? = null,
    val watching: TraktWatchingNowResult? = null,
    val watchingMatch: WatchingNowLibraryMatch? = null,
    val watchingProfiles: List<WatchingNowUiProfile> = emptyList(),
    val watchingRefreshState: ExploreRefreshState = ExploreRefreshState.IDLE,
    val watchingErrorMessage: String? = null,
)
