/*
 * Groups a media record with its credits, videos, external IDs and optional watch providers.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbDetailBundle(
    val media: TmdbMedia,
    val credits: TmdbCredits,
    val videos: List<TmdbVideo>,
    val providers: TmdbWatchProviders?,
    val externalIds: TmdbExternalIds,
)
