/*
 * Holds the cross-site identifiers for a title, each possibly absent.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbExternalIds(
    val tmdbId: Long?,
    val tvdbId: Long?,
    val imdbId: String?,
)
