/*
 * Builds TMDB review, similar and recommendation panels for a Radarr movie by its TMDB id. It
 * returns null when no TMDB source was given or the movie has no TMDB id.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.service.arr.ArrMovie

class RadarrMovieDiscoveryRepository(private val tmdb: TmdbDiscoveryRepository?) {
    suspend fun panels(movie: ArrMovie, page: Int = 1, language: String? = null): TmdbMoviePanels? {
        val source = tmdb ?: return null
        val tmdbId = movie.tmdbId ?: return null
        return TmdbMoviePanels("TMDB", source.reviews(TmdbMediaType.MOVIE, tmdbId, page, language), source.similar(TmdbMediaType.MOVIE, tmdbId, page, language), source.recommendations(TmdbMediaType.MOVIE, tmdbId, page, language))
    }
}
