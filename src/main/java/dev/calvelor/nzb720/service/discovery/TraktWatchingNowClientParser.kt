/*
 * Contract for turning a Trakt watching body and an observation time into a result.
 */
package dev.calvelor.nzb720.service.discovery

import java.time.Instant

internal interface TraktWatchingNowClientParser {
    fun parse(
        source: String,
        observedAt: Instant,
    ): TraktWatchingNowResult
}
