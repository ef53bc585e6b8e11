/*
 * Checks that a sync batch belongs to one service and snapshots the affected entities and timeline
 * events. It then writes the upserts, deletions and events, and returns the semantic delta
 * computed before the writes.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch

internal suspend fun IntegratedRepositories.persistDelta(batch: SyncBatch, serviceId: ServiceId) = run {
    val changed = buildSet {
        addAll(batch.upserts.map { it.ref.serviceId })
        addAll(batch.deleted.map { it.serviceId })
        addAll(batch.timelineEvents.map { it.item.serviceId })
    }
    // If any upsert, deletion or timeline event names a different service, require throws before
    // any store is touched.
    require(changed.all { it == serviceId }) { "An adapter returned entities for another service" }
    // The snapshot must be read before the writes below, or the delta would compare the new data
    // with itself.
    val before = changed.flatMap { entities.list(it) }
    val beforeEvents =
        batch.timelineEvents
            .map { it.item }
            .distinct()
            .flatMap { timelines.events(it, 2000) }
    val delta = SemanticSyncDelta.calculate(batch, before, beforeEvents)
    entities.upsertAll(batch.upserts)
    batch.deleted.forEach { entities.delete(it) }
    timelines.upsertAll(batch.timelineEvents)
    // Each revision is bumped only when the delta counts real changes, so a batch that rewrites
    // identical data leaves both revisions as they were.
    if (delta.changedEntities > 0) entityRevision.value++
    if (delta.changedTimelineEvents > 0) timelineRevision.value++
    delta
}
