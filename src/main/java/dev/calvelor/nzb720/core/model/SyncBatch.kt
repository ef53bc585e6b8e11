/*
 * Bundles one sync result: snapshots to upsert, deleted refs, timeline events, a nullable next
 * cursor and a reconciliation instant.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class SyncBatch(
    val upserts: List<EntitySnapshot>,
    val deleted: Set<ItemRef>,
    val timelineEvents: List<TimelineEvent>,
    val nextCursor: SyncCursor?,
    val reconciledAt: Instant,
)
