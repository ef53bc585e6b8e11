/*
 * Turns a TimelineEvent into a TimelineEventPresentation: type and provenance become labels, a
 * blank summary gets placeholder text, details become sorted facts, and ids become links without
 * duplicate downloads.
 */
package dev.calvelor.nzb720.features.history

import dev.calvelor.nzb720.core.model.TimelineEvent
import java.util.Locale

object TimelineEventPresentationMapper {
    fun present(event: TimelineEvent): TimelineEventPresentation {
        return TimelineEventPresentation(
            headline = event.type.label(),
            sourceLine = event.summary.ifBlank { "No server summary provided" },
            eventTime = event.eventAt,
            receivedTime = event.receivedAt,
            provenanceLabel = event.provenance.label(),
            facts = buildList {
                event.downloadId?.let { add(TimelineFact("Download ID", it)) }
                // Sorting on the ROOT-lowercased key keeps fact order independent of map order and
                // of the device locale.
                event.details.entries.sortedBy { it.key.lowercase(Locale.ROOT) }.forEach { (key, value) ->
                    val displayValue = value.displayValue()
                    // Details whose displayed value is blank are dropped rather than shown as
                    // empty facts.
                    if (displayValue.isNotBlank()) add(TimelineFact(key.prettyLabel(), displayValue))
                }
            },
            links = timelineLinks(event),
        )
    }

    private fun timelineLinks(event: TimelineEvent): List<TimelineLink> = buildList {
        event.downloadId?.takeIf { it.isNotBlank() }?.let { addDownload(it) }
        event.details.text("queueId")?.takeIf { it.isNotBlank() }?.let { add(TimelineLink.Queue(it)) }
        // A details downloadId equal to the event's own id adds nothing, because addDownload
        // already finds that link.
        event.details.text("downloadId")?.takeIf { it.isNotBlank() }?.let { addDownload(it) }
    }

    // Skips ids that already have a download link.
    private fun MutableList<TimelineLink>.addDownload(downloadId: String) {
        if (none { it is TimelineLink.Download && it.downloadId == downloadId }) {
            add(TimelineLink.Download(downloadId))
        }
    }
}
