/*
 * Loads discovery, search, browse and per-title data through one cache-first path. Each public
 * method builds a canonical request string, a fetch step and a decode step, and hands them to
 * load. load derives a cache key from the string and serves a fresh or future-dated cached body.
 * Otherwise it fetches, stores the new raw body with the policy's expiry, and on a failed fetch
 * falls back to a stale cached copy. detailBundle chains four such loads and adds live watch
 * providers.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.CacheState
import java.time.Clock
import java.time.Duration

/**
 * The clock supplies the single instant each load uses for its cache read, its freshness check and
 * the stamp and expiry of any write; the default policy is built from six hours and seven days.
 */
class TmdbDiscoveryRepository(
    private val client: TmdbDiscoveryClient,
    private val cache: DiscoveryCacheStore,
    private val keyDeriver: DiscoveryCacheKeyDeriver,
    private val clock: Clock = Clock.systemUTC(),
    private val policy: DiscoveryCachePolicy = DiscoveryCachePolicy(
        Duration.ofHours(6),
        Duration.ofDays(7),
    ),
) {
    suspend fun discover(filter: TmdbDiscoverFilter): TmdbLoadResult<TmdbPage<TmdbMedia>> = load(
        canonical = "discover|${filter.canonical()}",
        fetch = { client.fetchDiscover(filter) },
        decode = { parseMediaPage(it, filter.mediaType, filter.page) },
    )

    suspend fun search(request: TmdbSearchRequest): TmdbLoadResult<TmdbPage<TmdbMedia>> = load(
        canonical = "search|${request.canonical()}",
        fetch = { client.fetchSearch(request) },
        decode = { parseMediaPage(it, request.mediaType, request.page) },
    )

    suspend fun browse(
        section: TmdbBrowseSection,
        mediaType: TmdbMediaType,
        page: Int = 1,
        language: String? = null,
        region: String? = null,
    ): TmdbLoadResult<TmdbPage<TmdbMedia>> {
        return load(
            canonical = "browse|$section|${mediaType.wireName}|$page|${language.orEmpty()}|${region.orEmpty()}",
            fetch = { client.fetchBrowse(section, mediaType, page, language, region) },
            decode = { parseMediaPage(it, mediaType, page) },
        )
    }

    suspend fun detailBundle(
        mediaType: TmdbMediaType,
        id: Long,
        providerRegion: String? = null,
        language: String? = null,
    ): TmdbLoadResult<TmdbDetailBundle> {
        // Each part is loaded in turn and the first Unavailable is returned at once, so the later
        // parts are not requested.
        val media = detail(mediaType, id)
        if (media is TmdbLoadResult.Unavailable) return media
        val credits = credits(mediaType, id)
        if (credits is TmdbLoadResult.Unavailable) return credits
        val videos = videos(mediaType, id, language)
        if (videos is TmdbLoadResult.Unavailable) return videos
        val externalIds = externalIds(mediaType, id)
        if (externalIds is TmdbLoadResult.Unavailable) return externalIds
        // Reaching here means none of the four returned Unavailable above.
        val available = listOf(
            media as TmdbLoadResult.Available,
            credits as TmdbLoadResult.Available,
            videos as TmdbLoadResult.Available,
            externalIds as TmdbLoadResult.Available,
        )
        // Providers are read live, as the client keeps no body of them to cache; a failed lookup
        // leaves them absent, the one part of the bundle that may be.
        val providers = providerRegion?.let {
            try {
                client.watchProviders(mediaType, id, it)
            } catch (_: DiscoveryServiceException) {
                null
            }
        }
        val bundle = TmdbDetailBundle(
            media.value,
            credits.value,
            videos.value,
            providers,
            externalIds.value,
        )
        // The bundle reports the freshness of its oldest part: if detail was fetched at 10:00 and
        // credits at 08:00, the credits freshness is used. Its refresh failure is the first one
        // found in the order media, credits, videos, external ids.
        return TmdbLoadResult.Available(
            value = bundle,
            freshness = available.map { it.freshness }.minBy { it.fetchedAt },
            refreshFailure = available.mapNotNull(TmdbLoadResult.Available<*>::refreshFailure).firstOrNull(),
        )
    }

    suspend fun detail(mediaType: TmdbMediaType, id: Long): TmdbLoadResult<TmdbMedia> = load(
        canonical = "detail|${mediaType.wireName}|$id",
        fetch = { client.fetchDetail(mediaType, id) },
        decode = { parseMedia(it, mediaType) },
    )

    suspend fun credits(mediaType: TmdbMediaType, id: Long): TmdbLoadResult<TmdbCredits> = load(
        canonical = "credits|${mediaType.wireName}|$id",
        fetch = { client.fetchCredits(mediaType, id) },
        decode = ::parseCredits,
    )

    suspend fun videos(
        mediaType: TmdbMediaType,
        id: Long,
        language: String? = null,
    ): TmdbLoadResult<List<TmdbVideo>> = load(
        canonical = "videos|${mediaType.wireName}|$id|${language.orEmpty()}",
        fetch = { client.fetchVideos(mediaType, id, language) },
        decode = ::parseVideos,
    )

    suspend fun externalIds(mediaType: TmdbMediaType, id: Long): TmdbLoadResult<TmdbExternalIds> = load(
        canonical = "external-ids|${mediaType.wireName}|$id",
        fetch = { client.fetchExternalIds(mediaType, id) },
        decode = ::parseExternalIds,
    )

    suspend fun reviews(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int = 1,
        language: String? = null,
    ): TmdbLoadResult<TmdbPage<TmdbReview>> = load(
        canonical = "reviews|${mediaType.wireName}|$id|$page|${language.orEmpty()}",
        fetch = { client.fetchReviews(mediaType, id, page, language) },
        decode = { parseReviewPage(it, page) },
    )

    suspend fun similar(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int = 1,
        language: String? = null,
    ): TmdbLoadResult<TmdbPage<TmdbMedia>> = load(
        canonical = "similar|${mediaType.wireName}|$id|$page|${language.orEmpty()}",
        fetch = { client.fetchSimilar(mediaType, id, page, language) },
        decode = { parseMediaPage(it, mediaType, page) },
    )

    suspend fun recommendations(
        mediaType: TmdbMediaType,
        id: Long,
        page: Int = 1,
        language: String? = null,
    ): TmdbLoadResult<TmdbPage<TmdbMedia>> = load(
        canonical = "recommendations|${mediaType.wireName}|$id|$page|${language.orEmpty()}",
        fetch = { client.fetchRecommendations(mediaType, id, page, language) },
        decode = { parseMediaPage(it, mediaType, page) },
    )

    private suspend fun <T> load(
        canonical: String,
        fetch: suspend () -> TmdbRaw<T>,
        decode: (String) -> T,
    ): TmdbLoadResult<T> {
        // Read once so the cache read, the state check and the written stamp and expiry all agree
        // on one moment.
        val now = clock.instant()
        val key = keyDeriver.derive(TMDB_CACHE_SOURCE, canonical)
        // A missing record, a payload that will not decode, or a decode step that throws all yield
        // null, and the load then goes on as a cache miss.
        val cached = cache.read(key, now)?.let { record ->
            CachedDiscoveryPayload.decode(record.bytes)?.let { payload ->
                runCatching { decode(payload.body) }.getOrNull()?.let { payload to it }
            }
        }
        if (cached != null) {
            val state = policy.state(cached.first.fetchedAt, now)
            // These states return without a network call; the true flag marks the value as served
            // from cache.
            if (state == CacheState.FRESH || state == CacheState.FUTURE_DATED) {
                return TmdbLoadResult.Available(cached.second, DiscoveryFreshness(state, cached.first.fetchedAt, true))
            }
        }
        return try {
            // Any other cached state, or no usable cache entry, leads to a network fetch.
            val raw = fetch()
            // The raw body is stored with the fetch time, while the caller gets the client's
            // already decoded value rather than a re-decoded one.
            val freshPayload = CachedDiscoveryPayload(now, raw.body)
            val encoded = freshPayload.encode()
            try {
                cache.write(key, encoded, policy.expiresAt(now))
            } finally {
                // Scrub the encoded payload once the store has it.
                encoded.fill(0)
            }
            TmdbLoadResult.Available(raw.value, DiscoveryFreshness(CacheState.FRESH, now, false))
        } catch (e: DiscoveryServiceException) {
            // A failed fetch is covered by the cached copy only while the policy rates that copy
            // STALE; the failure still travels with the value as refreshFailure.
            if (cached != null && policy.state(cached.first.fetchedAt, now) == CacheState.STALE) {
                return TmdbLoadResult.Available(
                    value = cached.second,
                    freshness = DiscoveryFreshness(CacheState.STALE, cached.first.fetchedAt, true),
                    refreshFailure = e.failure,
                )
            }
            // With no stale copy to fall back on, the failure is all the caller receives.
            TmdbLoadResult.Unavailable(e.failure)
        }
    }

    companion object {
        /**
         * Source tag passed to the key deriver with every canonical string.
         */
        private const val TMDB_CACHE_SOURCE = "tmdb"
    }
}
