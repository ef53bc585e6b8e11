/*
 * Turns TMDB JSON response bodies into the discovery model: paged media lists, single media items,
 * credits, videos, regional watch providers, external ids and review pages. Each entry point
 * parses the text with parseDiscoveryJson, takes the top-level object, and maps its arrays item by
 * item. Entries that are not objects or lack a required field are dropped rather than failing the
 * whole response. Of the fields read here, only a missing media id throws DiscoveryJsonException.
 */
package dev.calvelor.nzb720.service.discovery

internal fun parseMediaPage(
    source: String,
    requestedType: TmdbMediaType?,
    fallbackPage: Int,
): TmdbPage<TmdbMedia> {
    val root = parseDiscoveryJson(source).objectValue("TMDB page")
    val results = root.array("results")
        .mapNotNull { item ->
            val value = item as? DiscoveryJson.Object ?: return@mapNotNull null
            // For MULTI requests each item names its own type in media_type, and an item whose
            // type resolves to null is dropped; otherwise the requested type applies to every
            // item.
            val type = if (requestedType == TmdbMediaType.MULTI) {
                TmdbMediaType.fromWire(value.string("media_type"))
            } else {
                requestedType
            } ?: return@mapNotNull null
            // A MULTI type cannot be parsed as a concrete item, so such entries are skipped too.
            if (type == TmdbMediaType.MULTI) return@mapNotNull null
            parseMedia(value, type)
        }
    // Page must be positive, so a missing page or "page": 0 falls back to fallbackPage. A missing
    // total_results becomes the count of kept items, for example 3 when two of five entries were
    // dropped.
    return TmdbPage(
        page = root.long("page")?.toInt()?.takeIf { it > 0 } ?: fallbackPage,
        totalPages = root.long("total_pages")?.toInt()?.coerceAtLeast(0) ?: 0,
        totalResults = root.long("total_results")?.toInt()?.coerceAtLeast(0) ?: results.size,
        results = results,
    )
}

/**
 * Detail bodies are not required to carry media_type, so the caller supplies the type.
 */
internal fun parseMedia(source: String, type: TmdbMediaType): TmdbMedia =
    parseMedia(parseDiscoveryJson(source).objectValue("TMDB media"), type)

/**
 * Movies read title, original_title and release_date; every other type reads name, original_name
 * and first_air_date. A missing or blank title becomes "Untitled". Genre ids that are not numbers,
 * or whose raw text such as 12.5 does not parse as Int, are dropped.
 */
private fun parseMedia(root: DiscoveryJson.Object, type: TmdbMediaType): TmdbMedia =
    TmdbMedia(
        id = root.long("id") ?: throw DiscoveryJsonException("TMDB media has no id"),
        mediaType = type,
        title = root.string(if (type == TmdbMediaType.MOVIE) "title" else "name")
            ?.takeIf(String::isNotBlank)
            ?: "Untitled",
        originalTitle = root.string(if (type == TmdbMediaType.MOVIE) "original_title" else "original_name"),
        overview = root.string("overview"),
        releaseDate = root.string(if (type == TmdbMediaType.MOVIE) "release_date" else "first_air_date"),
        posterPath = root.string("poster_path"),
        backdropPath = root.string("backdrop_path"),
        voteAverage = root.double("vote_average"),
        voteCount = root.long("vote_count"),
        genreIds = root.array("genre_ids").mapNotNull { (it as? DiscoveryJson.NumberValue)?.raw?.toIntOrNull() },
    )

/**
 * Cast and crew share one parser, so both follow the same skip rules.
 */
internal fun parseCredits(source: String): TmdbCredits {
    val root = parseDiscoveryJson(source).objectValue("TMDB credits")
    return TmdbCredits(
        cast = parseCreditRecords(root, "cast"),
        crew = parseCreditRecords(root, "crew"),
    )
}

private fun parseCreditRecords(root: DiscoveryJson.Object, field: String): List<TmdbCredit> =
    root.array(field).mapNotNull { item ->
        val value = item as? DiscoveryJson.Object ?: return@mapNotNull null
        // A credit without a non-blank name is useless for display and is skipped. characterOrJob
        // takes character, as cast entries have, or else job, as crew entries have.
        val name = value.string("name")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        TmdbCredit(
            id = value.long("id"),
            name = name,
            characterOrJob = value.string("character") ?: value.string("job"),
            profilePath = value.string("profile_path"),
        )
    }

/**
 * Videos need an id to be kept; a missing name shows as "Video".
 */
internal fun parseVideos(source: String): List<TmdbVideo> =
    parseDiscoveryJson(source).objectValue("TMDB videos").array("results").mapNotNull { item ->
        val value = item as? DiscoveryJson.Object ?: return@mapNotNull null
        TmdbVideo(
            id = value.string("id") ?: return@mapNotNull null,
            name = value.string("name") ?: "Video",
            site = value.string("site"),
            key = value.string("key"),
            type = value.string("type"),
            official = value.boolean("official"),
        )
    }

internal fun parseProviders(source: String, region: String): TmdbWatchProviders? {
    val root = parseDiscoveryJson(source).objectValue("TMDB providers")
    // Returns null when there is no results object or no entry for the region key, for example
    // "US". This lets callers tell "no data for this region" from empty lists.
    val regional = root.objectValue("results")?.objectValue(region) ?: return null
    return TmdbWatchProviders(
        link = regional.string("link"),
        flatrate = parseProviderList(regional, "flatrate"),
        rent = parseProviderList(regional, "rent"),
        buy = parseProviderList(regional, "buy"),
    )
}

private fun parseProviderList(regional: DiscoveryJson.Object, field: String): List<TmdbWatchProvider> =
    regional.array(field).mapNotNull { item ->
        val value = item as? DiscoveryJson.Object ?: return@mapNotNull null
        // Both provider_id and provider_name are required; a provider missing either is dropped.
        TmdbWatchProvider(
            id = value.long("provider_id") ?: return@mapNotNull null,
            name = value.string("provider_name") ?: return@mapNotNull null,
            logoPath = value.string("logo_path"),
        )
    }

internal fun parseExternalIds(source: String): TmdbExternalIds {
    val root = parseDiscoveryJson(source).objectValue("TMDB external ids")
    // Every id is optional, so this parse never rejects the body over a missing field.
    return TmdbExternalIds(
        tmdbId = root.long("id"),
        tvdbId = root.long("tvdb_id"),
        imdbId = root.string("imdb_id"),
    )
}

/**
 * Page fields use the same fallbacks as parseMediaPage.
 */
internal fun parseReviewPage(source: String, fallbackPage: Int): TmdbPage<TmdbReview> {
    val root = parseDiscoveryJson(source).objectValue("TMDB reviews")
    val results = root.array("results").mapNotNull { item ->
        val value = item as? DiscoveryJson.Object ?: return@mapNotNull null
        val id = value.string("id") ?: return@mapNotNull null
        // Author falls back to author_details.username, then to "TMDB member". Reviews without
        // content are dropped. Timestamps that fail toInstantOrNull become null instead of failing
        // the page.
        TmdbReview(
            id = id,
            author = value.string("author")
                ?: value.objectValue("author_details")?.string("username")
                ?: "TMDB member",
            content = value.string("content") ?: return@mapNotNull null,
            url = value.string("url"),
            createdAt = value.string("created_at")?.toInstantOrNull(),
            updatedAt = value.string("updated_at")?.toInstantOrNull(),
            rating = value.objectValue("author_details")?.double("rating"),
        )
    }
    return TmdbPage(
        page = root.long("page")?.toInt()?.takeIf { it > 0 } ?: fallbackPage,
        totalPages = root.long("total_pages")?.toInt()?.coerceAtLeast(0) ?: 0,
        totalResults = root.long("total_results")?.toInt()?.coerceAtLeast(0) ?: results.size,
        results = results,
    )
}
