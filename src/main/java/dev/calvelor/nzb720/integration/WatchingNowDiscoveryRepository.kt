/*
 * For each configured profile, this code loads what that Trakt user is watching right now, matches
 * an active movie or episode against the profile's linked Radarr or Sonarr library, and returns
 * one snapshot per profile in input order. refresh drives the work. It loads profiles one after
 * another and calls match only when the result is Available and its value is Active. A second pass
 * then stamps each match with how many profiles share the same media identity. mediaIdentity
 * supplies the key for that count and for the position anchor, and no state is kept between calls.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.service.discovery.TraktWatchingItem
import dev.calvelor.nzb720.service.discovery.TraktWatchingKind
import dev.calvelor.nzb720.service.discovery.TraktWatchingLoadResult
import dev.calvelor.nzb720.service.discovery.TraktWatchingNowResult

internal class WatchingNowDiscoveryRepository(
    private val profiles: List<TraktWatchingProfile>,
    private val library: WatchingNowLibrarySource,
) {
    init {
        // Duplicate IDs make construction throw IllegalArgumentException; anchors embed the
        // profile ID, so duplicates would give two profiles identical anchors for one title.
        require(profiles.map { it.id }.distinct().size == profiles.size) {
            "Watching profile IDs must be unique"
        }
    }

    suspend fun refresh(): List<WatchingNowProfileSnapshot> {
        val watched = profiles.map { profile ->
            val result = profile.watching.watching(profile.username)
            // A non-Available result is passed through unchanged with no match, so the caller
            // still sees that profile's load outcome.
            val available = result as? TraktWatchingLoadResult.Available ?: return@map WatchingNowProfileSnapshot(
                profileId = profile.id,
                result = result,
                match = null,
            )
            val active = available.value as? TraktWatchingNowResult.Active
            val match = active?.let { match(profile, it.item) }
            WatchingNowProfileSnapshot(profile.id, result, match)
        }
        // How many profiles are currently watching the same title.
        val counts = watched.mapNotNull { snapshot ->
            val active = (snapshot.result as? TraktWatchingLoadResult.Available)
                ?.value as? TraktWatchingNowResult.Active
            // Profiles that are not actively watching are dropped here and add nothing to the
            // counts. Example: two profiles on the movie with traktId 42 and one on an episode
            // give {"movie:42": 2, "episode:…": 1}.
            active?.let { snapshot.profileId to mediaIdentity(it.item) }
        }.groupingBy { it.second }.eachCount()
        return watched.map { snapshot ->
            val active = (snapshot.result as? TraktWatchingLoadResult.Available)
                ?.value as? TraktWatchingNowResult.Active
            // An active item's identity is always a key in counts; the fallback 1 only applies
            // when there is no active item, where match is null anyway.
            val sharedCount = active?.let { counts[mediaIdentity(it.item)] } ?: 1
            // Only non-null matches receive the count; snapshots without a match stay unchanged.
            snapshot.copy(match = snapshot.match?.copy(localProfileCount = sharedCount))
        }
    }

    private suspend fun match(
        profile: TraktWatchingProfile,
        item: TraktWatchingItem,
    ): WatchingNowLibraryMatch = when (item.kind) {
        TraktWatchingKind.MOVIE -> matchMovie(profile, item)
        TraktWatchingKind.EPISODE -> matchEpisode(profile, item)
    }

    private suspend fun matchMovie(
        profile: TraktWatchingProfile,
        item: TraktWatchingItem,
    ): WatchingNowLibraryMatch {
        val anchor = positionAnchor(profile.id, item)
        val serviceId = profile.radarrServiceId
        val tmdbId = item.tmdbId
        // Without a linked Radarr service or a TMDB ID there is nothing to look up or add, so no
        // action is offered.
        if (serviceId == null || tmdbId == null) {
            return WatchingNowLibraryMatch(
                inLibrary = false, downloaded = false, downloadedFileSize = null,
                action = null,
                positionAnchor = anchor,
            )
        }
        // The service's whole movie list is searched for the first TMDB match; a miss offers
        // adding the movie to that same service.
        val movie = library.radarrMovies(serviceId).firstOrNull { it.tmdbId == tmdbId }
            ?: return WatchingNowLibraryMatch(
                inLibrary = false, downloaded = false, downloadedFileSize = null,
                action = WatchingNowAction.AddToRadarr(
                    tmdbId = tmdbId,
                    targetServiceId = serviceId,
                ),
                positionAnchor = anchor,
            )
        val target = ItemRef(serviceId, ItemKind.MOVIE, RemoteId(movie.id.toString()))
        // The file size is only fetched when Radarr reports a file, so movies without one make no
        // extra call.
        val fileSize = movie.takeIf { it.hasFile }?.let { library.downloadedFileSize(target) }
        return WatchingNowLibraryMatch(
            inLibrary = true, downloaded = movie.hasFile, downloadedFileSize = fileSize,
            action = WatchingNowAction.OpenLibrary(target),
            positionAnchor = anchor,
        )
    }

    private suspend fun matchEpisode(
        profile: TraktWatchingProfile,
        item: TraktWatchingItem,
    ): WatchingNowLibraryMatch {
        val anchor = positionAnchor(profile.id, item)
        val serviceId = profile.sonarrServiceId
        val tvdbId = item.tvdbId
        if (serviceId == null || tvdbId == null) {
            return WatchingNowLibraryMatch(
                inLibrary = false, downloaded = false, downloadedFileSize = null,
                action = null,
                positionAnchor = anchor,
            )
        }
        // Series are matched on TVDB ID the same way movies are matched on TMDB ID.
        val series = library.sonarrSeries(serviceId).firstOrNull { it.tvdbId == tvdbId }
            ?: return WatchingNowLibraryMatch(
                inLibrary = false, downloaded = false, downloadedFileSize = null,
                action = WatchingNowAction.AddToSonarr(
                    tvdbId = tvdbId,
                    targetServiceId = serviceId,
                ),
                positionAnchor = anchor,
            )
        val episodes = library.sonarrEpisodes(serviceId, series.id)
        val episode = episodes.firstOrNull {
            it.seasonNumber == item.seasonNumber && it.episodeNumber == item.episodeNumber
        }
        // If the season and episode numbers match no episode, the target falls back to the series
        // itself, and downloaded stays false.
        val target = episode?.let {
            ItemRef(
                serviceId = serviceId,
                kind = ItemKind.EPISODE,
                remoteId = RemoteId(it.id.toString()),
                parentId = RemoteId(series.id.toString()),
            )
        } ?: ItemRef(serviceId, ItemKind.SERIES, RemoteId(series.id.toString()))
        val episodeFileSize = when {
            episode?.hasFile == true -> {
                requireNotNull(episode)
                library.downloadedFileSize(target)
            }
            else -> null
        }
        return WatchingNowLibraryMatch(
            inLibrary = true, downloaded = episode?.hasFile ?: false,
            downloadedFileSize = episodeFileSize,
            monitoredWantedEpisodes = episodes.count { it.monitored && !it.hasFile },
            downloadedEpisodes = episodes.count { it.hasFile },
            action = WatchingNowAction.OpenLibrary(target),
            positionAnchor = anchor,
        )
    }

    /**
     * For example, profile "p1" watching the movie with traktId 42 gives "trakt:p1:movie:42".
     */
    private fun positionAnchor(profileId: String, item: TraktWatchingItem): String =
        "trakt:$profileId:${mediaIdentity(item)}"

    private fun mediaIdentity(item: TraktWatchingItem): String =
        when (item.kind) {
            // IDs are tried before titles. An episode with tvdbId 81189, season 2, episode 3 gives
            // "episode:81189:2:3", whatever its traktId.
            TraktWatchingKind.MOVIE -> "movie:${item.traktId ?: item.tmdbId ?: item.title}"
            TraktWatchingKind.EPISODE ->
                "episode:${item.tvdbId ?: item.traktId ?: item.seriesTitle.orEmpty()}:${item.seasonNumber}:${item.episodeNumber}"
        }
}
