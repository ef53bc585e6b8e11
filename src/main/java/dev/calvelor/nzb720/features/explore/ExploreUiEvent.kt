/*
 * Defines the closed set of events the explore screen can raise, covering refresh requests,
 * discovery filter and paging changes, opening or adding items, and Trakt sync requests, with each
 * event carrying the data it needs.
 */
package dev.calvelor.nzb720.features.explore

import dev.calvelor.nzb720.integration.WatchingNowLibraryMatch
import dev.calvelor.nzb720.service.discovery.TmdbBrowseSection
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.discovery.TraktWatchingItem

/**
 * Because the interface is sealed, its subtypes are limited to this module and package, so a when
 * expression over an event can be exhaustive without an else branch.
 */
sealed interface ExploreUiEvent {
    data object RefreshWatchingNow : ExploreUiEvent
    data object RefreshDiscovery : ExploreUiEvent
    data class DiscoverySectionChanged(val section: TmdbBrowseSection) : ExploreUiEvent
    data class DiscoveryMediaTypeChanged(val mediaType: TmdbMediaType) : ExploreUiEvent
    data class DiscoveryQueryChanged(val query: String) : ExploreUiEvent
    data class LoadDiscoveryPage(val page: Int) : ExploreUiEvent
    data class OpenTmdbDetail(val item: TmdbMedia) : ExploreUiEvent
    data class AddToLibrary(val item: TmdbMedia) : ExploreUiEvent
    data class OpenLibrary(
        val watching: TraktWatchingItem,
        val match: WatchingNowLibraryMatch,
    ) : ExploreUiEvent

    data class TraktSync(
        val profileId: String,
        val watching: TraktWatchingItem,
        val collection: String,
        val remove: Boolean,
    ) : ExploreUiEvent
}
