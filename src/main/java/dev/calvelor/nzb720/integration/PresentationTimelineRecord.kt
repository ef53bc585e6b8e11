/*
 * Immutable timeline entry that pairs an item's event identity, time, type and provenance with the
 * precomputed timeline card used to display it.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjection
import java.time.Instant

data class PresentationTimelineRecord(
    val eventIdentity: String,
    val item: ItemRef,
    val occurredAt: Instant,
    val type: TimelineEventType,
    val provenance: EventProvenance,
    val projection: PresentationProjection.TimelineCard,
)
