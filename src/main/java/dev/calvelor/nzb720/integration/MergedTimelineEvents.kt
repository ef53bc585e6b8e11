/*
 * Joins an item's server timeline events with its locally recorded actions, drops duplicates, then
 * sorts them by TimelineOrdering.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineOrdering

internal suspend fun IntegratedRepositories.mergedTimelineEvents(item: ItemRef): List<TimelineEvent> {
    val serverEvents = timelines.events(item)
    val localEvents = localActions.timelineEvents(item)
    val seen = HashSet<String>()
    val merged = ArrayList<TimelineEvent>()
    for (event in serverEvents + localEvents) {
        // The key is the remote id when one exists and dedupeHash otherwise; server events are
        // visited first, so they win over matching local copies.
        val key = event.remoteEventId?.let { "server:$it" } ?: event.dedupeHash
        if (seen.add(key)) merged += event
    }
    return merged.sortedWith(TimelineOrdering)
}
