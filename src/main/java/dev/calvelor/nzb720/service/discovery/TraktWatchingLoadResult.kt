/*
 * Wraps a watching lookup as either usable data with its freshness, or an unavailable result.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ServiceFailure

sealed interface TraktWatchingLoadResult {
    /**
     * A non-null refreshFailure can sit beside a value, since the field defaults to null.
     */
    data class Available(
        val value: TraktWatchingNowResult,
        val freshness: DiscoveryFreshness,
        val refreshFailure: ServiceFailure? = null
    ) : TraktWatchingLoadResult

    data class Unavailable(
        val value: TraktWatchingNowResult.Unavailable
    ) : TraktWatchingLoadResult
}
