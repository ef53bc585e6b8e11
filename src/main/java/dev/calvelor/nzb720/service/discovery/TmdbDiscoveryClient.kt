/*
 * Wraps a fixed TMDB origin in typed calls for searching, browsing and per-title lookups. Each
 * public method calls an internal fetch* counterpart and returns only its parsed value, while the
 * fetch* methods return a TmdbRaw that also keeps the response body. List requests go through
 * rawPage, and single resources go through rawObject. Both send a GET through one
 * DiscoveryEndpointClient and run their parser inside decode, so JSON errors surface as PARSE
 * service failures. Arguments are checked with require before any request is sent.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

/**
 * The binding and transport are not stored directly; they are only handed to the origin check and
 * to the endpoint client built below.
 */
class TmdbDiscoveryClient(
    val serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) {
    init {
        // Init blocks and property initializers run in declaration order, so this check runs
        // before the endpoint on the next line is created. A binding that fails it therefore never
        // gets a client.
        requireFixedDiscoveryOrigin(binding, TMDB_HOST)
    }

    private val endpoint = DiscoveryEndpointClient(serviceId, binding, transport, clock)

    /**
     * The public methods drop the raw body from TmdbRaw. Use the internal fetch* variants when the
     * original JSON is also needed.
     */
    suspend fun search(request: TmdbSearchRequest): TmdbPage<TmdbMedia> = fetchSearch(request).value

    suspend fun discover(filter: TmdbDiscoverFilter): TmdbPage<TmdbMedia> = fetchDiscover(filter).value

    suspend fun browse(
        section: TmdbBrowseSection,
        mediaType: TmdbMediaType,
        page: Int = 1,
        language: String? = null,
        region: String? = null,
    ): TmdbPage<TmdbMedia> = fetchBrowse(section, mediaType, page, language, region).value

    suspend fun detail(mediaType: TmdbMediaType, id: Long): TmdbMedia = fetchDetail(mediaType, id).value

    suspend fun credits(mediaType: TmdbMediaType, id: Long): TmdbCredits = fetchCredits(mediaType, id).value

    suspend fun videos(mediaType: TmdbMediaType, id: Long, language: String? = null): List<TmdbVideo> =
        fetchVideos(mediaType, id, language).value

    /**
     * This is the only lookup that skips rawObject and returns no raw body. The region must be
     * exactly two letters and is uppercased before parsing, so "us" selects "US". A null result
     * comes from parseProviders.
     */
    suspend fun watchProviders(mediaType: TmdbMediaType, id: Long, region: String): TmdbWatchProviders? {
        require(region.matches(LOCALE_REGION)) { "TMDB provider region must be an ISO country code" }
        val response = endpoint.get(resource(mediaType, id, "watch/providers"))
        return decode { parseProviders(response.body, region.uppercase()) }
    }

    suspend fun externalIds(mediaType: TmdbMediaType, id: Long): TmdbExternalIds = fetchExternalIds(mediaType, id).value

    /**
     * The calls run one after another, not in parallel, and an exception from any of them fails
     * the whole bundle. Providers are fetched only when providerRegion is non-null, so the bundle
     * costs five requests with a region and four without.
     */
    suspend fun detailBundle(
        mediaType: TmdbMediaType,
        id: Long,
        providerRegion: String? = null,
        language: String? = null,
    ): TmdbDetailBundle = TmdbDetailBundle(
        media = detail(mediaType, id),
        credits = credits(mediaType, id),
        videos = videos(mediaType, id, language),
        providers = providerRegion?.let { watchProviders(mediaType, id, it) },
        externalIds = externalIds(mediaType, id),
    )

    suspend fun reviews(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int = 1,
        language: String? = null,
    ): TmdbPage<TmdbReview> = fetchReviews(mediaType, id, page, language).value

    suspend fun similar(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int = 1,
        language: String? = null,
    ): TmdbPage<TmdbMedia> = fetchSimilar(mediaType, id, page, language).value

    suspend fun recommendations(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int = 1,
        language: String? = null,
    ): TmdbPage<TmdbMedia> = fetchRecommendations(mediaType, id, page, language).value

    /**
     * The request's page is passed as the fallback page number for parseMediaPage.
     */
    internal suspend fun fetchSearch(request: TmdbSearchRequest): TmdbRaw<TmdbPage<TmdbMedia>> =
        rawPage("/3/search/${request.mediaType.wireName}${discoveryQuery(request.queryParameters())}", request.mediaType, request.page)

    internal suspend fun fetchDiscover(filter: TmdbDiscoverFilter): TmdbRaw<TmdbPage<TmdbMedia>> =
        rawPage("/3/discover/${filter.mediaType.wireName}${discoveryQuery(filter.query())}", filter.mediaType, filter.page)

    internal suspend fun fetchBrowse(
        section: TmdbBrowseSection,
        mediaType: TmdbMediaType,
        page: Int,
        language: String?,
        region: String?,
    ): TmdbRaw<TmdbPage<TmdbMedia>> {
        // Both checks run before any request, so a bad argument throws IllegalArgumentException to
        // the caller rather than a service failure.
        require(mediaType != TmdbMediaType.MULTI) { "TMDB browse supports movies or TV only" }
        require(page in 1..500) { "TMDB page must be in 1..500" }
        // The when is exhaustive over the sections. Three sections allow only one media type, and
        // TRENDING always uses the daily window.
        val path = when (section) {
            TmdbBrowseSection.TRENDING -> "/3/trending/${mediaType.wireName}/day"
            TmdbBrowseSection.POPULAR -> "/3/${mediaType.wireName}/popular"
            TmdbBrowseSection.NOW_PLAYING -> {
                require(mediaType == TmdbMediaType.MOVIE) { "Now Playing is a movie section" }
                "/3/movie/now_playing"
            }
            TmdbBrowseSection.UPCOMING -> {
                require(mediaType == TmdbMediaType.MOVIE) { "Upcoming is a movie section" }
                "/3/movie/upcoming"
            }
            TmdbBrowseSection.AIRING_TODAY -> {
                require(mediaType == TmdbMediaType.TV) { "Airing Today is a TV section" }
                "/3/tv/airing_today"
            }
        }
        // Language and region are passed even when null; their handling is left to discoveryQuery.
        return rawPage(path + discoveryQuery(listOf("page" to page.toString(), "language" to language, "region" to region)), mediaType, page)
    }

    internal suspend fun fetchDetail(mediaType: TmdbMediaType, id: Long): TmdbRaw<TmdbMedia> =
        rawObject(resource(mediaType, id)) { parseMedia(it, mediaType) }

    internal suspend fun fetchCredits(mediaType: TmdbMediaType, id: Long): TmdbRaw<TmdbCredits> =
        rawObject(resource(mediaType, id, "credits"), ::parseCredits)

    internal suspend fun fetchVideos(
        mediaType: TmdbMediaType,
        id: Long,
        language: String? = null,
    ): TmdbRaw<List<TmdbVideo>> = rawObject(resource(mediaType, id, "videos") + discoveryQuery(listOf("language" to language)), ::parseVideos)

    internal suspend fun fetchExternalIds(mediaType: TmdbMediaType, id: Long): TmdbRaw<TmdbExternalIds> =
        rawObject(resource(mediaType, id, "external_ids"), ::parseExternalIds)

    internal suspend fun fetchReviews(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int,
        language: String?,
    ): TmdbRaw<TmdbPage<TmdbReview>> {
        // The page is validated before the path is built, so an out-of-range page sends no
        // request.
        requirePage(page)
        return rawObject(resource(mediaType, id, "reviews") + discoveryQuery(listOf("page" to page.toString(), "language" to language))) {
            parseReviewPage(it, page)
        }
    }

    internal suspend fun fetchSimilar(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int,
        language: String?,
    ): TmdbRaw<TmdbPage<TmdbMedia>> {
        requirePage(page)
        return rawPage(resource(mediaType, id, "similar") + discoveryQuery(listOf("page" to page.toString(), "language" to language)), mediaType, page)
    }

    internal suspend fun fetchRecommendations(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int,
        language: String?,
    ): TmdbRaw<TmdbPage<TmdbMedia>> {
        requirePage(page)
        return rawPage(resource(mediaType, id, "recommendations") + discoveryQuery(listOf("page" to page.toString(), "language" to language)), mediaType, page)
    }

    /**
     * The requested type and page are passed so the page parser can use them as fallbacks, for
     * example a MULTI search.
     */
    private suspend fun rawPage(
        path: String,
        requestedType: TmdbMediaType,
        fallbackPage: Int,
    ): TmdbRaw<TmdbPage<TmdbMedia>> = rawObject(path) { parseMediaPage(it, requestedType, fallbackPage) }

    /**
     * The body is read once and used twice: it is kept verbatim in TmdbRaw and parsed within
     * decode. Only parser errors are remapped here; errors from endpoint.get propagate unchanged.
     */
    private suspend fun <T> rawObject(path: String, parser: (String) -> T): TmdbRaw<T> {
        val response = endpoint.get(path)
        return TmdbRaw(response.body, decode { parser(response.body) })
    }

    // Maps parser failures to a PARSE service failure.
    private fun <T> decode(parser: () -> T): T = try {
        parser()
    } catch (_: DiscoveryJsonException) {
        throw DiscoveryServiceException(ServiceFailure(FailureKind.PARSE, "TMDB returned invalid JSON"))
    } catch (_: IllegalArgumentException) {
        // Any IllegalArgumentException raised inside a parser, such as a failed require, is
        // reported as incomplete data and not as a caller error.
        throw DiscoveryServiceException(ServiceFailure(FailureKind.PARSE, "TMDB returned incomplete data"))
    }

    /**
     * This builds the path for a single title, for example id 42 with child "credits" gives
     * "/3/<wireName>/42/credits", and without a child gives "/3/<wireName>/42". Its checks run
     * outside decode, so they reach callers as plain IllegalArgumentException.
     */
    private fun resource(mediaType: TmdbMediaType, id: Long, child: String? = null): String {
        require(mediaType != TmdbMediaType.MULTI) { "TMDB resource must be a movie or TV item" }
        require(id > 0) { "TMDB media ID must be positive" }
        return "/3/${mediaType.wireName}/$id${child?.let { "/$it" }.orEmpty()}"
    }

    /**
     * The range is the same 1..500 that fetchBrowse checks inline.
     */
    private fun requirePage(page: Int) = require(page in 1..500) { "TMDB page must be in 1..500" }

    private companion object {
        const val TMDB_HOST = "api.themoviedb.org"
        /**
         * Because the callers use String.matches, this must match the whole input, so exactly two
         * ASCII letters pass, and values like "USA" or "u1" fail.
         */
        val LOCALE_REGION = Regex("[A-Za-z]{2}")
    }
}
