/*
 * Groups provider lists into flatrate, rent and buy, with an optional link.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbWatchProviders(
    val link: String?,
    val flatrate: List<TmdbWatchProvider>,
    val rent: List<TmdbWatchProvider>,
    val buy: List<TmdbWatchProvider>,
)
