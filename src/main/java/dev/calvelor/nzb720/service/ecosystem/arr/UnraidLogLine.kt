/*
 * Turns one Unraid log line into a timeline event for an item. It cleans the message first, then
 * hashes the item, source, time and message to build a repeatable event id and dedupe hash.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineValue
import java.time.Instant

internal data class UnraidLogLine(
    val source: String,
    val message: String,
    val at: Instant?,
) {
    fun toEvent(item: ItemRef, receivedAt: Instant): TimelineEvent {
        val safeMessage = message.safeLogText()
        // An untimed line uses receivedAt, which then enters the hash, so receiving it again later
        // yields a different fingerprint.
        val eventTime = at ?: receivedAt
        // Content hash doubles as a stable event id.
        val fingerprint = sha256("${item.serviceId}|${item.remoteId}|$source|$eventTime|$safeMessage")
        return TimelineEvent(
            serviceId = item.serviceId,
            remoteEventId = "log-${fingerprint.take(24)}",
            item = item,
            eventAt = eventTime,
            receivedAt = receivedAt,
            type = TimelineEventType.UNKNOWN,
            provenance = EventProvenance.SERVER_HISTORY,
            summary = safeMessage,
            details = mapOf("source" to TimelineValue.Text(source.safeLabel())),
            dedupeHash = fingerprint,
        )
    }
}
