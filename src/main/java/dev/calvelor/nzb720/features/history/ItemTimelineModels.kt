/*
 * Sorts timeline events into filter categories and turns event types, provenances, values and map
 * keys into display text. filteredBy tests each event against fixed type sets, or against
 * provenance for LOCAL. identityKey builds a per-event string from the service id plus either the
 * server event id or the dedupe hash, and remoteAvailable is true only when a server event id is
 * present.
 */
package dev.calvelor.nzb720.features.history

import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineValue

private val lifecycleTypes = setOf(
    TimelineEventType.ADDED,
    TimelineEventType.MONITOR_CHANGED,
    TimelineEventType.DELETED,
    TimelineEventType.RENAMED,
    TimelineEventType.IGNORED,
)

private val activityTypes = setOf(
    TimelineEventType.SEARCHED,
    TimelineEventType.GRABBED,
    TimelineEventType.DOWNLOAD_STARTED,
    TimelineEventType.DOWNLOADED,
    TimelineEventType.IMPORTED,
)

private val qualityTypes = setOf(
    TimelineEventType.IMPORTED,
    TimelineEventType.UPGRADED,
)

private val failureTypes = setOf(
    TimelineEventType.FAILED,
    TimelineEventType.REJECTED,
)

/**
 * IMPORTED is in both the activity and the quality sets, so it shows under either filter, while
 * LOCAL matches on provenance rather than type.
 */
fun List<TimelineEvent>.filteredBy(filter: TimelineFilter): List<TimelineEvent> = filter { event ->
    when (filter) {
        TimelineFilter.ALL -> true
        TimelineFilter.LIFECYCLE -> event.type in lifecycleTypes
        TimelineFilter.ACTIVITY -> event.type in activityTypes
        TimelineFilter.QUALITY -> event.type in qualityTypes
        TimelineFilter.FAILURES -> event.type in failureTypes
        TimelineFilter.LOCAL -> event.provenance == EventProvenance.LOCAL_ACTION
    }
}

// Prefers the server-assigned event id; falls back to the dedupe hash for events without one.
internal fun TimelineEvent.identityKey(): String = remoteEventId
    ?.let { "$serviceId:server:$it" }
    ?: "$serviceId:fallback:$dedupeHash"

/**
 * The enum name is lowercased, split on underscores and each word capitalised, so DOWNLOAD_STARTED
 * becomes "Download Started".
 */
internal fun TimelineEventType.label(): String = name
    .lowercase()
    .split('_')
    .joinToString(separator = " ") { word ->
        word.replaceFirstChar { character -> character.uppercase() }
    }

internal fun EventProvenance.label(): String = when (this) {
    EventProvenance.SERVER_HISTORY -> "Server history"
    EventProvenance.LOCAL_ACTION -> "Local action"
    EventProvenance.LINKED_DOWNLOADER -> "Linked downloader"
}

internal fun TimelineValue.displayValue(): String = when (this) {
    is TimelineValue.Text -> value
    is TimelineValue.Number -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    is TimelineValue.Flag -> if (value) "Yes" else "No"
}

/**
 * Returns null when the key is absent or holds a Number or Flag instead of Text.
 */
internal fun Map<String, TimelineValue>.text(key: String): String? = (this[key] as? TimelineValue.Text)?.value

/**
 * Splits camelCase and underscores into capitalised words, so "downloadUrl" becomes "Download URL"
 * and "release_group" becomes "Release Group", while empty pieces from repeated spaces stay empty.
 */
internal fun String.prettyLabel(): String = replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
    .replace('_', ' ')
    .split(' ')
    .joinToString(" ") { word ->
        when (word.lowercase()) {
            "" -> ""
            "url" -> "URL"
            else -> word.replaceFirstChar { character -> character.uppercase() }
        }
    }

/**
 * An event that its server named (a remote event id) can still be read there; one without is kept
 * only in the local timeline, such as a local action's record.
 */
internal val TimelineEvent.remoteAvailable: Boolean
    get() = remoteEventId != null
