/*
 * Freshness states returned by CacheEntry and CachePolicy; only CachePolicy returns STALE.
 */
package dev.calvelor.nzb720.core.model

enum class CacheState {
    FRESH,
    STALE,
    EXPIRED,
    FUTURE_DATED,
}
