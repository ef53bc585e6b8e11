/*
 * Holds one TMDB movie or TV result, and construction rejects a non-positive ID or the MULTI type.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbMedia(
    val id: Long,
    val mediaType: TmdbMediaType,
    val title: String,
    val originalTitle: String?,
    val overview: String?,
    val releaseDate: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val voteAverage: Double?,
    val voteCount: Long?,
    val genreIds: List<Int>
) {
    init {
        require(id > 0) { "TMDB media ID must be positive" }
        // Construction throws IllegalArgumentException for MULTI, so every instance is MOVIE or
        // TV.
        require(mediaType != TmdbMediaType.MULTI) { "TMDB media result must be movie or TV" }
    }
}
