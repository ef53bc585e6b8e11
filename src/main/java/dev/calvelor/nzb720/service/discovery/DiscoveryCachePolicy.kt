/*
 * Wraps the shared CachePolicy with the same two durations and adds when a cached entry can be
 * dropped.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.CachePolicy
import dev.calvelor.nzb720.core.model.CacheState
import java.time.Duration
import java.time.Instant

data class DiscoveryCachePolicy(
    val freshFor: Duration,
    val serveStaleFor: Duration,
) {
    private val policy = CachePolicy(freshFor, serveStaleFor)

    fun state(fetchedAt: Instant, now: Instant): CacheState = policy.state(fetchedAt, now)

    /**
     * Expiry comes after both windows: fetched at T, fresh 1h and stale 23h gives T+24h.
     */
    fun expiresAt(fetchedAt: Instant): Instant = fetchedAt + freshFor + serveStaleFor
}
