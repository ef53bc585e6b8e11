/*
 * Pairs a cached value with its update and expiry instants and classifies its freshness.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class CacheEntry<T>(
    val value: T,
    val updatedAt: Instant,
    val expiresAt: Instant,
) {
    init {
        require(!expiresAt.isBefore(updatedAt)) { "Cache expiry cannot precede update time" }
    }

    fun state(now: Instant): CacheState = when {
        updatedAt > now -> CacheState.FUTURE_DATED
        // This never yields STALE, and now equal to expiresAt still counts as FRESH.
        now <= expiresAt -> CacheState.FRESH
        else -> CacheState.EXPIRED
    }
}
