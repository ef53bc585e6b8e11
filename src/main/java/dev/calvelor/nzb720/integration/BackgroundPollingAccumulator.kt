/*
 * Tallies per-repository poll outcomes: each successful delta adds its changed total, each failure
 * bumps a counter, and finish folds both counts into one background sync result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunResult
import java.time.Instant

/** Combines repository change counts and failures into one result. */
internal class BackgroundPollingAccumulator {
    private var changedCount = 0
    private var failures = 0

    fun record(result: Result<RepositoryDelta>) {
        if (result.isSuccess) {
            changedCount += result.getOrThrow().totalChanged
        } else {
            // A single failure marks the whole run as a transient failure, even when other
            // repositories succeeded.
            failures++
        }
    }

    fun finish(observedAt: Instant): BackgroundSyncRunResult =
        BackgroundSyncRunResult(
            notifications = localNotificationsForChangeCount(changedCount = changedCount, observedAt = observedAt),
            transientFailure = failures > 0,
        )
}
