/*
 * Records one action requested locally against a service, with its optional completion time,
 * outcome, command id and extra details, and turns it into a timeline event when it targets an
 * item. The conversion fills the event's times, type, summary and details from these fields.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineValue
import java.time.Instant

data class LocalActionObservation(
    val id: ActionId,
    val serviceId: ServiceId,
    val item: ItemRef?,
    val type: ActionType,
    val requestedAt: Instant,
    val completedAt: Instant? = null,
    val outcome: ActionOutcome? = null,
    val commandId: String? = null,
    val details: Map<String, TimelineValue> = emptyMap(),
) {
    fun asTimelineEvent(): TimelineEvent? {
        // Actions with no item give null, so they never appear on the timeline.
        val workflowItem = item ?: return null
        return TimelineEvent(
            serviceId = serviceId,
            null,
            item = workflowItem,
            eventAt = completedAt ?: requestedAt,
            receivedAt = requestedAt,
            type = type.toTimelineType(),
            provenance = EventProvenance.LOCAL_ACTION,
            summary = "Local action: ${type.name}",
            details = details + mapOf("outcome" to TimelineValue.Text((outcome ?: ActionOutcome.UNKNOWN).name)),
            dedupeHash = "local-action:${id.value}",
        )
    }
}
