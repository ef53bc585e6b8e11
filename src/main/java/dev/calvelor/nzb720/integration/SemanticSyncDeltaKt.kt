/*
 * Helpers for comparing synced data by content: an identity key for timeline events,
 * field-by-field equality for entities and events, and the background notification built from a
 * change count.
 */
@file:JvmName("SemanticSyncDeltaKt")

package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.LocalSyncNotification
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.TimelineEvent
import java.time.Instant

/**
 * Uses the server event id when present and the dedupe hash otherwise. Both are prefixed with the
 * service value and tagged server or dedupe, so an id and a hash with the same text give different
 * keys.
 */
internal fun semanticIdentity(event: TimelineEvent): String {
    return event.remoteEventId?.let { id ->
        "${event.serviceId.value}:server:$id"
    } ?: "${event.serviceId.value}:dedupe:${event.dedupeHash}"
}

internal fun EntitySnapshot.semanticallyEquals(other: EntitySnapshot): Boolean {
    return ref == other.ref &&
        parentId == other.parentId &&
        sortTime == other.sortTime &&
        coarseState == other.coarseState &&
        payload == other.payload &&
        etag == other.etag
}

internal fun TimelineEvent.semanticallyEquals(other: TimelineEvent): Boolean {
    return serviceId == other.serviceId &&
        remoteEventId == other.remoteEventId &&
        item == other.item &&
        eventAt == other.eventAt &&
        type == other.type &&
        provenance == other.provenance &&
        summary == other.summary &&
        downloadId == other.downloadId &&
        details == other.details &&
        dedupeHash == other.dedupeHash
}

internal fun localNotificationsForChangeCount(
    changedCount: Int,
    observedAt: Instant,
): List<LocalSyncNotification> {
    if (changedCount <= 0) return emptyList()
    // 15-minute buckets, so notifications in the same window share one id
    val bucket = observedAt.epochSecond / 900
    // Example: observedAt at epoch second 1800 gives bucket 2 and id background-2, the same id as
    // any instant up to second 2699.
    return listOf(
        LocalSyncNotification(
            id = "background-$bucket",
            observedAt = observedAt,
            changedEntityCount = changedCount,
        ),
    )
}
