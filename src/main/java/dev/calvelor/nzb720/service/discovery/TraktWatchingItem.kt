/*
 * Holds one item being watched. Only kind and title are required; the title, identifier, season,
 * episode and time fields default to null.
 */
package dev.calvelor.nzb720.service.discovery

import java.time.Instant

data class TraktWatchingItem(
    val kind: TraktWatchingKind,
    val title: String,
    val seriesTitle: String? = null,
    val year: Int? = null,
    val tmdbId: Long? = null,
    val tvdbId: Long? = null,
    val traktId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val startedAt: Instant? = null,
    val expiresAt: Instant? = null
)
