/*
 * Derives a cache state from an entry's age: first a fresh window, then a stale-serving window.
 */
package dev.calvelor.nzb720.core.model

import java.time.Duration
import java.time.Instant

data class CachePolicy(
    val freshFor: Duration,
    val serveStaleFor: Duration,
) {
    init {
        require(!freshFor.isNegative) { "Fresh duration cannot be negative" }
        require(!serveStaleFor.isNegative) { "Stale duration cannot be negative" }
    }

    fun state(updatedAt: Instant, now: Instant): CacheState {
        // This is checked first because Duration.between would give a negative age here.
        if (updatedAt > now) return CacheState.FUTURE_DATED

        val age = Duration.between(updatedAt, now)
        return when {
            age <= freshFor -> CacheState.FRESH
            // Both bounds are inclusive; with freshFor 5m and serveStaleFor 10m, age 12m is STALE
            // and 16m is EXPIRED.
            age <= freshFor.plus(serveStaleFor) -> CacheState.STALE
            else -> CacheState.EXPIRED
        }
    }
}
