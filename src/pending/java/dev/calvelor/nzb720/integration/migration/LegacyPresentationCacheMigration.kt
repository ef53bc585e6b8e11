package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjection
import dev.calvelor.nzb720.integration.PresentationEntityRecord
import dev.calvelor.nzb720.integration.PresentationTimelineRecord
import java.nio.ByteBuffer
import java.security.MessageDigest

/** Returns the non-negative offset when this value is a two-part key for [expectedFacet]. */
private fun String.takeOffset(expectedFacet: String): Int? {
    val fields = split(*charArrayOf()).takeIf { it.size == 2 && it[0] == expectedFacet } ?: return null
    return fields[1].toIntOrNull()?.takeIf { it >= 0 }
}

/** Converts one stored entity snapshot without letting malformed historic cache data stop migration. */
internal fun EntitySnapshot.toPresentationRecordOrNull(): PresentationEntityRecord? = runCatching {
    val identity = ref.toPresentationIdentity()
    val title = text("title") ?: text("name") ?: "${ref.kind.displayName()} item"
    val subtitle = listOf("subtitle", "episodeLabel", "seriesTitle", "artistName").firstNotNullOfOrNull(::text)
    val artwork = listOf("posterPath", "artworkPath").firstNotNullOfOrNull(::text)
        ?.substringBefore('?')
        ?.also(PresentationIngressPolicy::validateRelativeCandidate)
    PresentationIngressPolicy.validateDisplayText(title, "entity title")
    subtitle?.let { PresentationIngressPolicy.validateDisplayText(it, "entity subtitle") }
    val isFuture = (payload["monitored"] as? EntityValue.Flag)?.value
    PresentationEntityRecord(
        ref = identity,
        positionEpochMilli = sortTime,
        coarseState = coarseState.toPublicCode(),
        projection = PresentationProjection.MediaCard(
            title = title,
            subtitle = subtitle,
            progressPermille = progressPermille(),
            isFuture = isFuture,
            stateLabel = coarseState.toPublicCode(),
            artworkRoute = artwork,
        ),
        updatedAtEpochMilli = updatedAt,
    )
}.getOrNull()

/** Converts one stored timeline event, or returns null when it cannot be converted. */
internal fun TimelineEvent.toPresentationRecordOrNull(): PresentationTimelineRecord? = runCatching {
    val identity = item.toPresentationIdentity()
    val title = summary.ifBlank { type.name.replace('_', ' ').lowercase().replaceFirstChar { it.titlecase() } }
    PresentationIngressPolicy.validateDisplayText(title, "timeline title")
    PresentationTimelineRecord(
        occurrenceId = stableDigest(serviceId.value, dedupeHash, eventAt.toEpochMilli().toString(), type.name),
        ref = identity,
        positionEpochMilli = eventAt,
        eventType = type,
        sourceServiceId = provenance,
        projection = PresentationProjection.TimelineCard(
            title = title,
            detail = null,
            stateLabel = type.name.toPublicCode(),
        ),
    )
}.getOrNull()

private fun EntitySnapshot.text(key: String): String? = (payload[key] as? EntityValue.Text)?.value

private fun EntitySnapshot.progressPermille(): Int? {
    val value = (payload["progress"] as? EntityValue.Number)?.value ?: return null
    return when {
        value in 0.0..1.0 -> (value * 1_000).toInt()
        value in 0.0..100.0 -> (value * 10).toInt()
        else -> null
    }
}

private fun ItemRef.toPresentationIdentity(): ItemRef {
    val safeRemote = remoteId.value.safePresentationIdentity(kind)
    return ItemRef(
        serviceId = serviceId,
        kind = kind,
        remoteId = RemoteId(safeRemote),
        parentId = parentId?.let { RemoteId(it.value.safePresentationIdentity(kind)) },
    )
}

private fun String.safePresentationIdentity(kind: ItemKind): String =
    if (kind != ItemKind.DOWNLOAD && matches(Regex(""))) this
    else stableDigest(kind.name, this)

private fun String.toPublicCode(): String = uppercase().replace(Regex(""), "_").trim(*charArrayOf())
    .takeIf { it.matches(Regex("")) }
    ?: "UNKNOWN"

private fun ItemKind.displayName(): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.titlecase() }

private fun stableDigest(vararg fields: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    fields.forEach { field ->
        val bytes = field.toByteArray(Charsets.UTF_8)
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
        digest.update(bytes)
    }
    return digest.digest().joinToString("") { "".format(it) }
}
