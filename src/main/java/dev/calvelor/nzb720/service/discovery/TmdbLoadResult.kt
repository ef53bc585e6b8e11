/*
 * Models a TMDB load outcome: either a value with its freshness and any failed refresh, or a
 * failure with no value.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ServiceFailure

sealed interface TmdbLoadResult<out T> {
    data class Available<T>(
        val value: T,
        val freshness: DiscoveryFreshness,
        val refreshFailure: ServiceFailure? = null,
    ) : TmdbLoadResult<T>

    data class Unavailable(val failure: ServiceFailure) : TmdbLoadResult<Nothing>
}
