/*
 * Loads what a Trakt user is watching now, using a local discovery cache in front of a network
 * client. The cache key comes from the source tag and the normalized username, so differently
 * written names for one user share an entry. A cached entry is served without a network call while
 * the policy rates it FRESH or FUTURE_DATED. Otherwise the client is called: successful bodies are
 * re-cached, and rate-limit or unavailable results fall back to a STALE entry when one exists.
 * Unauthorized answers and answers without a body are returned without touching the cache.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.CacheState
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import java.time.Clock
import java.time.Duration
import java.time.Instant

private const val TRAKT_CACHE_SOURCE = "trakt-watching"

class TraktWatchingNowRepository(
    private val client: TraktWatchingNowClient,
    private val cache: DiscoveryCacheStore,
    private val keys: DiscoveryCacheKeyDeriver,
    private val clock: Clock = Clock.systemUTC(),
    private val policy: DiscoveryCachePolicy =
        DiscoveryCachePolicy(freshFor = Duration.ofMinutes(2), serveStaleFor = Duration.ofMinutes(15)),
) {
    /**
     * The freshness flag reports true only for answers served from cache; every freshness built
     * from a network answer is stamped with the current instant.
     */
    suspend fun watching(username: String): TraktWatchingLoadResult {
        val normalized = normalizeUsername(username)
        val now = clock.instant()
        val encodedKey = keys.derive(
            source = TRAKT_CACHE_SOURCE,
            canonicalRequest = "watching|$normalized",
        )
        // Both the stored bytes and the decoded result must be present for the cache to count, so
        // the staleness check only sees usable entries.
        val cached = cache.read(encodedKey, now)?.let { TraktCachedPayload.decode(it.bytes) }
        val cachedResult = cached?.let { decodeCached(it, now) }
        if (cached != null && cachedResult != null) {
            val state = policy.state(cached.fetchedAt, now)
            // A STALE or unreadable entry does not return here; it is kept so staleOr can use it
            // if the refresh fails.
            if (state in setOf(CacheState.FRESH, CacheState.FUTURE_DATED)) {
                return TraktWatchingLoadResult.Available(
                    value = cachedResult,
                    freshness = DiscoveryFreshness(state, cached.fetchedAt, true),
                )
            }
        }

        val fetched = client.fetch(normalized)
        // Unauthorized is passed straight through and never falls back to cached data.
        when (val result = fetched.value) {
            is TraktWatchingNowResult.Unauthorized ->
                return TraktWatchingLoadResult.Available(
                    value = result,
                    freshness = DiscoveryFreshness(CacheState.FRESH, now, false),
                )
            is TraktWatchingNowResult.RateLimited,
            is TraktWatchingNowResult.Unavailable -> return staleOr(result, cached, cachedResult, now)
            else -> Unit
        }
        // A result without a body is returned as is and nothing is written.
        val body = fetched.body
            ?: return TraktWatchingLoadResult.Available(
                value = fetched.value,
                freshness = DiscoveryFreshness(CacheState.FRESH, now, false),
            )
        // Here a body is present, so the status code must be too; a missing code throws instead of
        // storing a half-filled payload.
        val statusCode = requireNotNull(fetched.statusCode)
        val payload = TraktCachedPayload(now, statusCode, body)
        val bytes = payload.encode()
        try {
            // The expiry comes from the policy, measured from the same instant used for the
            // freshness stamp.
            cache.write(encodedKey, bytes, expiresAt = policy.expiresAt(now))
        } finally {
            // The serialized payload is wiped once the cache has taken it.
            bytes.fill(0)
        }
        return TraktWatchingLoadResult.Available(
            value = fetched.value,
            freshness = DiscoveryFreshness(CacheState.FRESH, now, false),
        )
    }

    private fun staleOr(
        failure: TraktWatchingNowResult,
        cached: TraktCachedPayload?,
        cachedResult: TraktWatchingNowResult?,
        now: Instant,
    ): TraktWatchingLoadResult {
        // Cached data is used only when its state is exactly STALE; other states give an
        // unavailable result.
        if (cached != null && cachedResult != null && policy.state(cached.fetchedAt, now) == CacheState.STALE) {
            return TraktWatchingLoadResult.Available(
                value = cachedResult,
                freshness = DiscoveryFreshness(CacheState.STALE, cached.fetchedAt, true),
                refreshFailure = when (failure) {
                    is TraktWatchingNowResult.Unavailable -> failure.failure
                    is TraktWatchingNowResult.RateLimited -> ServiceFailure(
                        kind = FailureKind.RATE_LIMITED,
                        safeMessage = "Trakt asked nzb720 to slow down",
                        retryAfter = failure.retryAt,
                    )
                    else -> null
                },
            )
        }
        return when (failure) {
            is TraktWatchingNowResult.Unavailable -> TraktWatchingLoadResult.Unavailable(failure)
            is TraktWatchingNowResult.RateLimited -> TraktWatchingLoadResult.Unavailable(
                TraktWatchingNowResult.Unavailable(
                    failure = ServiceFailure(
                        kind = FailureKind.RATE_LIMITED,
                        safeMessage = "Trakt asked nzb720 to slow down",
                        retryAfter = failure.retryAt,
                    ),
                    observedAt = now,
                )
            )
            else -> error("Only unavailable states can fall back to cache")
        }
    }

    /**
     * A 204 status or a blank body, such as "   " stored with status 200, both decode to
     * NotWatching dated at read time.
     */
    private fun decodeCached(payload: TraktCachedPayload, now: Instant): TraktWatchingNowResult =
        if (payload.statusCode == 204 || payload.body.isBlank()) TraktWatchingNowResult.NotWatching(now)
        else parseTraktCached(payload.body, now)
}
