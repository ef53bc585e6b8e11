/*
 * Counts how many entities and timeline events a sync batch would really change compared with
 * stored data. Batch items are matched to stored ones by ref, or by semantic identity for events,
 * and are counted when they have no match or their content differs.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.TimelineEvent

object SemanticSyncDelta {
    fun calculate(
        batch: SyncBatch,
        existingEntities: Collection<EntitySnapshot>,
        existingTimelineEvents: Collection<TimelineEvent>,
    ): RepositoryDelta {
        val existingEntityByRef: Map<ItemRef, EntitySnapshot> = existingEntities.associateBy(EntitySnapshot::ref)
        // Upserts with the same ref collapse to the last one, so each ref counts once; a deletion
        // counts only if that ref is already stored.
        val entitiesChanged = batch.upserts.associateBy(EntitySnapshot::ref).count { (ref, next) ->
            val previous = existingEntityByRef[ref]
            previous == null || !previous.semanticallyEquals(next)
        } + batch.deleted.count { ref -> existingEntityByRef.containsKey(ref) }
        val existingTimelineByIdentity = existingTimelineEvents.associateBy(::semanticIdentity)
        val eventsChanged = batch.timelineEvents.associateBy(::semanticIdentity).count { (identity, next) ->
            val previous = existingTimelineByIdentity[identity]
            previous == null || !previous.semanticallyEquals(next)
        }
        return RepositoryDelta(
            changedEntities = entitiesChanged,
            changedTimelineEvents = eventsChanged,
        )
    }
}
