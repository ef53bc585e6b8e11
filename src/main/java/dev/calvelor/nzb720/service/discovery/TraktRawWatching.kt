/*
 * Bundles a TraktWatchingNowResult with an optional raw status code and body.
 */
package dev.calvelor.nzb720.service.discovery

data class TraktRawWatching(
    val statusCode: Int?,
    val body: String?,
    val value: TraktWatchingNowResult,
)
