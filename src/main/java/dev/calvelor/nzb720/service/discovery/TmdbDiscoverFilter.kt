/*
 * Describes one movie or TV discover search, checks its values when it is built, and turns them
 * into query parameters. query() gives name/value pairs in a fixed order, with null for options
 * that are not set. canonical() flattens those pairs and adds the media type, so two filters with
 * equal fields give the same string.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbDiscoverFilter(
    val mediaType: TmdbMediaType,
    val page: Int = 1,
    val language: String? = null,
    val region: String? = null,
    val sortBy: String? = null,
    val includeAdult: Boolean = false,
    val year: Int? = null,
    val primaryReleaseYear: Int? = null,
    val releaseDateGte: String? = null,
    val releaseDateLte: String? = null,
    val voteAverageGte: Double? = null,
    val genreIds: Set<Int> = emptySet(),
    val originalLanguage: String? = null,
    val watchRegion: String? = null,
    val watchProviderIds: Set<Int> = emptySet(),
) {
    init {
        // MULTI is rejected, so the type suffix in canonical() is always a movie or TV wire name.
        require(mediaType != TmdbMediaType.MULTI) { "TMDB discover supports movies or TV only" }
        // Out-of-range pages such as 0 or 501 fail here with IllegalArgumentException.
        require(page in 1..500) { "TMDB page must be in 1..500" }
        require(year == null || year in 1800..3000) { "TMDB year is invalid" }
        require(primaryReleaseYear == null || primaryReleaseYear in 1800..3000) { "TMDB release year is invalid" }
        require(voteAverageGte == null || voteAverageGte in 0.0..10.0) { "TMDB vote threshold is invalid" }
        // An empty set passes, since all() is true when there are no elements.
        require(genreIds.all { it > 0 }) { "TMDB genre IDs must be positive" }
        require(watchProviderIds.all { it > 0 }) { "TMDB provider IDs must be positive" }
    }

    internal fun query(): List<Pair<String, String?>> {
        // Sorting makes the text independent of set order: {28, 12} gives "12|28". An empty set
        // gives "", which ifBlank turns into null below.
        val genres = genreIds.sorted().joinToString("|")
        val watchProviders = watchProviderIds.sorted().joinToString("|")
        // Every key is always listed, even when its value is null. canonical() writes such a value
        // as "name=".
        return listOf(
            "page" to page.toString(),
            "language" to language,
            "region" to region,
            "sort_by" to sortBy,
            "include_adult" to includeAdult.toString(),
            "year" to year?.toString(),
            "primary_release_year" to primaryReleaseYear?.toString(),
            "release_date.gte" to releaseDateGte,
            "release_date.lte" to releaseDateLte,
            "vote_average.gte" to voteAverageGte?.toString(),
            "with_genres" to genres.ifBlank { null },
            "with_original_language" to originalLanguage,
            "watch_region" to watchRegion,
            "with_watch_providers" to watchProviders.ifBlank { null },
        )
    }

    // Flat "name=value&..." form of the query, with the media type appended.
    internal fun canonical(): String =
        query().joinToString("&") { (name, value) -> "$name=${value.orEmpty()}" } + "&type=${mediaType.wireName}"
}
