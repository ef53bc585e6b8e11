/*
 * Looks up and requests Bazarr subtitles for an item reference by first asking the resolver for
 * the linked Bazarr ids, then calling the gateway with them. When the resolver returns null, the
 * method returns a failed Result holding an IllegalStateException and never reaches the gateway.
 * Lookup results go back through the resolver together with the original reference, while history
 * pages and request results come straight from the gateway.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.ItemRef

class BazarrSubtitleRepository internal constructor(
    private val resolver: BazarrMediaLinkResolver,
    private val gateway: BazarrSubtitleGateway,
) {
    internal suspend fun movie(ref: ItemRef): Result<BazarrMovieSubtitle?> {
        val id = resolver.movieTarget(ref)
            ?: return unsupported("This movie is not linked to this Bazarr service")
        // A null record stays null, so the resolver is only asked to build a subtitle when Bazarr
        // returned one.
        return gateway.movie(id).map { record -> record?.let { resolver.resolveMovie(ref, it) } }
    }

    suspend fun episode(ref: ItemRef): Result<BazarrEpisodeSubtitle?> {
        val target = resolver.episodeTarget(ref)
            ?: return unsupported("This episode is not linked to this Bazarr service")
        // The gateway takes the episode id before the series id here, the reverse of the order
        // used for the episode subtitle request below.
        return gateway.episode(target.episodeId, target.seriesId).map { record -> record?.let { resolver.resolveEpisode(ref, it) } }
    }

    suspend fun series(ref: ItemRef): Result<List<BazarrEpisodeSubtitle>> {
        val id = resolver.seriesTarget(ref)
            ?: return unsupported("This series is not linked to this Bazarr service")
        return gateway.seriesEpisodes(id).map { records -> resolver.resolveSeriesEpisodes(ref, records) }
    }

    internal suspend fun season(ref: ItemRef): Result<BazarrSeasonSubtitle?> {
        val target = resolver.seasonTarget(ref)
            ?: return unsupported("This season is not linked to this Bazarr service")
        // Seasons have no gateway call of their own: every episode of the series is fetched and
        // the resolver narrows them to this season.
        return gateway.seriesEpisodes(target.seriesId).map { records -> resolver.resolveSeasonEpisodes(ref, records) }
    }

    internal suspend fun movieHistory(ref: ItemRef, offset: Int = 0): Result<BazarrSubtitleHistoryPage> {
        val id = resolver.movieTarget(ref)
            ?: return unsupported("This movie is not linked to this Bazarr service")
        return gateway.movieHistory(id, offset)
    }

    internal suspend fun episodeHistory(ref: ItemRef, offset: Int = 0): Result<BazarrSubtitleHistoryPage> {
        val target = resolver.episodeTarget(ref)
            ?: return unsupported("This episode is not linked to this Bazarr service")
        return gateway.episodeHistory(target.episodeId, offset)
    }

    suspend fun requestMovieSubtitle(ref: ItemRef, request: BazarrSubtitleRequest): Result<Unit> {
        val id = resolver.movieTarget(ref)
            ?: return unsupported("This movie is not linked to this Bazarr service")
        return gateway.requestMovieSubtitle(id, request)
    }

    suspend fun requestEpisodeSubtitle(ref: ItemRef, request: BazarrSubtitleRequest): Result<Unit> {
        val target = resolver.episodeTarget(ref)
            ?: return unsupported("This episode is not linked to this Bazarr service")
        return gateway.requestEpisodeSubtitle(target.seriesId, target.episodeId, request)
    }

    private fun <T> unsupported(message: String): Result<T> = Result.failure(IllegalStateException(message))
}
