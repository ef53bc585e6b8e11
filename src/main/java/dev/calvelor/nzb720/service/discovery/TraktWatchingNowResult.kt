package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ServiceFailure
import java.time.Instant

/**
 * Every outcome of a watching-now lookup carries the time it was observed, so callers can judge
 * staleness uniformly across success and failure cases.
 */
sealed interface TraktWatchingNowResult {
    val observedAt: Instant

    /** The account was actively watching [item] as of [observedAt]. */
    data class Active(
        val item: TraktWatchingItem,
        override val observedAt: Instant,
    ) : TraktWatchingNowResult

    /** Not watching anything, or any active session expired; [item] may be absent. */
    data class Expired(
        val item: TraktWatchingItem?,
        override val observedAt: Instant,
    ) : TraktWatchingNowResult

    /** The account was not watching anything as of [observedAt]. */
    data class NotWatching(
        override val observedAt: Instant,
    ) : TraktWatchingNowResult

    /**
     * The account credentials were rejected as of [observedAt].
     */
    data class Unauthorized(
        override val observedAt: Instant,
    ) : TraktWatchingNowResult

    /**
     * Requests were throttled; [retryAt] is null when no retry time was given.
     */
    data class RateLimited(
        val retryAt: Instant?,
        override val observedAt: Instant,
    ) : TraktWatchingNowResult

    /**
     * The lookup failed for a reason other than authorization or throttling, described by
     * [failure].
     */
    data class Unavailable(
        val failure: ServiceFailure,
        override val observedAt: Instant,
    ) : TraktWatchingNowResult
}
