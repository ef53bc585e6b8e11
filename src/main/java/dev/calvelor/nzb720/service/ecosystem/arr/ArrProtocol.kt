/*
 * Turns loosely shaped ArrJson responses from the arr services into the app's core models, and
 * turns action inputs back into ArrJson. Every lookup helper tries a list of alternative keys in
 * order and takes the first usable value, so one parser can handle the field names of several
 * services. entitySnapshot and historyEvent build on those lookups to produce entity and timeline
 * models. The result helpers map command responses and failures to ActionResult with the time from
 * the injected Clock.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.model.TimelineValue

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant

internal fun ArrJson.asObject(): ArrJson.Object? = this as? ArrJson.Object

internal fun ArrJson.asArray(): ArrJson.Array? = this as? ArrJson.Array

/**
 * Numbers keep their raw source text rather than a reformatted double, and objects and arrays give
 * null.
 */
internal fun ArrJson.scalarText(): String? = when (this) {
    is ArrJson.Text -> value
    is ArrJson.Number -> raw
    is ArrJson.Flag -> value.toString()
    else -> null
}

/**
 * The first key holding any scalar wins, even a blank string, so a blank earlier key stops the
 * search before later keys are tried.
 */
internal fun ArrJson.Object.text(vararg keys: String): String? = keys
    .firstNotNullOfOrNull { fields[it]?.scalarText() }

/**
 * Only JSON booleans and the exact texts "true" or "false" count; numbers such as 1 and any other
 * text are skipped.
 */
internal fun ArrJson.Object.flag(vararg keys: String): Boolean? = keys
    .firstNotNullOfOrNull { key ->
        when (val json = fields[key]) {
            is ArrJson.Flag -> json.value
            is ArrJson.Text -> json.value.toBooleanStrictOrNull()
            else -> null
        }
    }

internal fun ArrJson.Object.number(vararg keys: String): Double? = keys.firstNotNullOfOrNull { key ->
    fields[key]?.scalarText()?.toDoubleOrNull()
}

/**
 * The first of records, data or results that is present is the only one used, so a non-array
 * records field gives an empty list without trying data; non-object elements are dropped.
 */
internal fun ArrJson.Object.records(): List<ArrJson.Object> = ((
    fields["records"] ?: fields["data"] ?: fields["results"]
) as? ArrJson.Array)?.values.orEmpty().mapNotNull { it.asObject() }

internal fun ArrJson.recordsOrSelf(): List<ArrJson.Object> = when (this) {
    is ArrJson.Array -> values.mapNotNull { it.asObject() }
    is ArrJson.Object -> records()
    else -> emptyList()
}

/**
 * Goes through the raw number text, so a total written as "12.0" fails toIntOrNull and gives null.
 */
internal fun ArrJson.Object.totalRecords(): Int? = text("totalRecords", "recordsTotal", "total")?.toIntOrNull()

internal fun String.toRemoteIdOrNull(): RemoteId? = this.takeIf(String::isNotBlank)?.let(::RemoteId)

internal fun entitySnapshot(
    serviceId: ServiceId,
    kind: ItemKind,
    record: ArrJson.Object,
    parentKeys: Array<String> = emptyArray(),
): EntitySnapshot? {
    // Because text stops at the first scalar, a blank "id" returns null here even when "radarrId"
    // holds a value.
    val id = record.text("id", "radarrId", "sonarrEpisodeId", "sonarrSeriesId", "lidarrId", "readarrId")
        ?.takeIf(String::isNotBlank)
        ?: return null
    // A blank title likewise falls back straight to the id, so a record with only {"id":"7"} gets
    // the title "7".
    val title = record.text("title", "titleSlug", "artistName", "authorName", "name")?.takeIf { it.isNotBlank() } ?: id
    val payload = linkedMapOf<String, EntityValue>("title" to EntityValue.Text(title))
    record.text("sortTitle", "sortName")?.let { payload["sortTitle"] = EntityValue.Text(it) }
    record.flag("monitored", "enabled")?.let { payload["monitored"] = EntityValue.Flag(it) }
    record.text("status", "statusType", "qualityProfileName", "profileName")
        ?.let { payload["status"] = EntityValue.Text(it) }
    record.number("year", "seasonNumber", "episodeNumber", "customFormatScore")
        ?.let { payload["number"] = EntityValue.Number(it) }
    // Tags that are not scalars are dropped, and the key is left out when nothing remains, so
    // consumers never see an empty tag list.
    record.fields["tags"]?.asArray()?.values?.mapNotNull { it.scalarText() }
        ?.takeIf(List<String>::isNotEmpty)
        ?.let { payload["tags"] = EntityValue.TextList(it) }
    // The parent is the first parent key whose text is non-blank; with no keys given it is null.
    val parentId = parentKeys.firstNotNullOfOrNull { record.text(it)?.toRemoteIdOrNull() }
    // The state is "unmonitored" only when the monitored/enabled flag is explicitly false;
    // otherwise it is status or statusType, and then "available". The capture time comes from
    // Instant.now(), not from an injected Clock.
    return EntitySnapshot(
        ItemRef(serviceId, kind, RemoteId(id), parentId),
        parentId,
        record.text("airDateUtc", "releaseDate", "added", "dateAdded", "publishDate")
            ?.toInstantOrNull(),
        if (record.flag("monitored", "enabled") == false) "unmonitored" else record.text("status", "statusType")
            ?: "available",
        payload,
        null,
        Instant.now(),
    )
}

/**
 * The event time falls back to receivedAt when no date field parses, and the title falls back to
 * the raw type with its first letter capitalised, e.g. "grabbed" gives "Grabbed".
 */
internal fun ArrJson.Object.historyEvent(serviceId: ServiceId, item: ItemRef, receivedAt: Instant): TimelineEvent {
    val remoteId = text("id", "historyId")
    val rawType = text("eventType", "type", "action") ?: "unknown"
    val eventAt = text("date", "eventDate", "added", "timestamp")?.toInstantOrNull() ?: receivedAt
    val downloadId = text("downloadId", "downloadClientId")
    // Since eventAt feeds the hash, an entry with no parseable date hashes differently each time
    // it is received.
    return TimelineEvent(
        serviceId,
        remoteId,
        item,
        eventAt,
        receivedAt,
        rawType.toTimelineType(),
        EventProvenance.SERVER_HISTORY,
        text("sourceTitle", "message", "description", "title") ?: rawType.replaceFirstChar { it.titlecase() },
        downloadId,
        buildMap {
            text("quality", "qualityCutoffNotMet")?.let { put("quality", TimelineValue.Text(it)) }
            text("releaseGroup", "indexer")?.let { put("source", TimelineValue.Text(it)) }
            number("customFormatScore")?.let { put("customFormatScore", TimelineValue.Number(it)) }
        },
        // Stable identity hash over the fields that distinguish one history entry from another.
        sha256(
            listOf(
                serviceId.value,
                item.kind.name,
                item.remoteId.value,
                remoteId.orEmpty(),
                eventAt.toString(),
                rawType,
                downloadId.orEmpty(),
            ).joinToString("|"),
        ),
    )
}

/**
 * Non-alphanumerics are stripped after lowercasing, and the first matching branch wins, so order
 * matters: "downloadFolderImported" becomes "downloadfolderimported" and maps to DOWNLOADED before
 * the import check is reached.
 */
internal fun String.toTimelineType(): TimelineEventType {
    val normalized = this.lowercase().replace(Regex("[^a-z0-9]"), "")
    return when {
        "grab" in normalized -> TimelineEventType.GRABBED
        "download" in normalized && "start" in normalized -> TimelineEventType.DOWNLOAD_STARTED
        "download" in normalized -> TimelineEventType.DOWNLOADED
        "import" in normalized -> TimelineEventType.IMPORTED
        "upgrade" in normalized -> TimelineEventType.UPGRADED
        "rename" in normalized -> TimelineEventType.RENAMED
        "delete" in normalized -> TimelineEventType.DELETED
        "search" in normalized -> TimelineEventType.SEARCHED
        "monitor" in normalized -> TimelineEventType.MONITOR_CHANGED
        "reject" in normalized -> TimelineEventType.REJECTED
        "fail" in normalized -> TimelineEventType.FAILED
        "ignore" in normalized -> TimelineEventType.IGNORED
        "add" in normalized -> TimelineEventType.ADDED
        else -> TimelineEventType.UNKNOWN
    }
}

/**
 * Accepts only ISO-8601 instants such as "2020-01-01T00:00:00Z"; values without an offset, and any
 * other text, give null.
 */
internal fun String.toInstantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()

/**
 * Gives 64 lowercase hex characters, two per digest byte, over the UTF-8 bytes of the input.
 */
internal fun sha256(value: String): String =
    MessageDigest
        .getInstance("SHA-256")
        .digest(value.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
internal fun encoded(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * The tracking id is taken from the response's id or commandId and is null when the body is not an
 * object.
 */
internal fun commandResult(actionId: ActionId, body: ArrJson, clock: Clock): ActionResult = ActionResult(
    actionId,
    ActionOutcome.ACCEPTED,
    clock.instant(),
    body.asObject()?.text("id", "commandId"),
    null,
)

internal fun completedResult(actionId: ActionId, clock: Clock): ActionResult =
    ActionResult(actionId, ActionOutcome.COMPLETED, clock.instant(), null, null)

/**
 * UNSUPPORTED and POLICY failures count as rejections, meaning the request was refused; every
 * other failure kind is reported as FAILED.
 */
internal fun failedResult(actionId: ActionId, failure: ServiceFailure, clock: Clock): ActionResult = ActionResult(
    actionId,
    if (failure.kind == FailureKind.UNSUPPORTED || failure.kind == FailureKind.POLICY) {
        ActionOutcome.REJECTED
    } else {
        ActionOutcome.FAILED
    },
    clock.instant(),
    null,
    failure,
)

internal fun unsupported(actionId: ActionId, clock: Clock, message: String): ActionResult =
    failedResult(actionId, ServiceFailure(FailureKind.UNSUPPORTED, message), clock)

/**
 * One key outside the allowed set, or any byte value, makes the whole result null rather than
 * dropping just that entry.
 */
internal fun actionParameters(
    values: Map<String, ActionValue>,
    allowed: Set<String>,
): ArrJson.Object? {
    val fields = linkedMapOf<String, ArrJson>()
    for ((key, value) in values) {
        if (key !in allowed) return null
        val json = when (value) {
            is ActionValue.Text -> ArrJson.Text(value.value)
            is ActionValue.Number -> ArrJson.Number(value.value.toString())
            is ActionValue.Flag -> ArrJson.Flag(value.value)
            is ActionValue.Bytes -> return null
        }
        fields[key] = when {
            // Text given for tags is split on commas, trimmed and emptied parts removed, so "a,
            // b,,c" becomes ["a","b","c"].
            key == "tags" && value is ActionValue.Text -> ArrJson.Array(
                value.value.split(',').map(String::trim).filter(String::isNotEmpty).map(ArrJson::Text),
            )

            else -> json
        }
    }
    return ArrJson.Object(fields)
}

/**
 * Returns a new sorted list and leaves the receiver's order unchanged.
 */
internal fun List<TimelineEvent>.sortedEvents(): List<TimelineEvent> =
    sortedWith(TimelineOrdering)
