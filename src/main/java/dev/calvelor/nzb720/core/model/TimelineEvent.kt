/*
 * Describes one item event from a service, which TimelineOrdering sorts by eventAt and then
 * remoteEventId.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

/**
 * Equality compares all fields, not just dedupeHash.
 */
data class TimelineEvent(
    val serviceId: ServiceId,
    val remoteEventId: String?,
    val item: ItemRef,
    val eventAt: Instant,
    val receivedAt: Instant,
    val type: TimelineEventType,
    val provenance: EventProvenance,
    val summary: String,
    val downloadId: String? = null,
    val details: Map<String, TimelineValue> = emptyMap(),
    val dedupeHash: String,
)
