/*
 * Pairs one profile's Trakt watching load result with its optional library match.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.discovery.TraktWatchingLoadResult

internal data class WatchingNowProfileSnapshot(
    val profileId: String,
    val result: TraktWatchingLoadResult,
    val match: WatchingNowLibraryMatch?,
)
