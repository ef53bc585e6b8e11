package dev.calvelor.nzb720.features.history

import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineOrdering

internal object TimelineEventMerger {
    fun merge(
        existing: List<TimelineEvent>,
        incoming: List<TimelineEvent>,
    ): List<TimelineEvent> = (existing + incoming)
        .groupBy { it.identityKey() }
        .values
        .map { generations ->
            // Keep the first event of each identity according to the timeline ordering.
            checkNotNull(generations.minWithOrNull(TimelineOrdering)) { "non-empty grouping" }
        }
        .sortedWith(TimelineOrdering)
}
