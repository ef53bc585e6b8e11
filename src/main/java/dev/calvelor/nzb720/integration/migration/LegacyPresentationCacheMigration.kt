/*
 * Copies one service's legacy SQLite entity, timeline and refresh-state rows into the Room
 * presentation cache in pages, driven by a migration journal row. migrate reads the journal and
 * the service's configuration generation, then pages entities and then timeline events, converting
 * each row with the toPresentationRecordOrNull helpers. Each chunk goes to the cache together with
 * a journal copy whose phase and cursor record progress. A conversion failure drops a single row
 * rather than the run, and ids, codes and text pass through the hashing and validation helpers at
 * the bottom before publishing.
 */
package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.storage.ForegroundRefreshStateStore
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.core.storage.SqliteTimelineStore
import dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjection
import dev.calvelor.nzb720.integration.ForegroundFacet
import dev.calvelor.nzb720.integration.PresentationEntityRecord
import dev.calvelor.nzb720.integration.PresentationRefreshRecord
import dev.calvelor.nzb720.integration.PresentationTimelineRecord
import dev.calvelor.nzb720.integration.RoomPresentationCacheStore
import java.nio.ByteBuffer
import java.security.MessageDigest

class LegacyPresentationCacheMigration internal constructor(
    private val database: PresentationDatabase,
    private val entities: SqliteEntityStore,
    private val timelines: SqliteTimelineStore,
    private val legacyRefresh: ForegroundRefreshStateStore? = null,
    private val cache: RoomPresentationCacheStore = RoomPresentationCacheStore(database),
    private val artworkMigrator: suspend (EntitySnapshot, String) -> Unit = { _, _ -> },
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Copies the legacy cache into the presentation store, resuming from the journal's cursor.
     * Never deletes the legacy store.
     */
    suspend fun migrate(serviceId: String) {
        // Nothing runs unless a journal row exists and the service has a configuration generation,
        // and a finished journal returns early.
        var journal = database.migrationDao().latestMigration(serviceId) ?: return
        if (journal.phase == "COMPLETE_EXCEPT_LEGACY_ARTWORK") return
        val generation = database.configurationDao().service(serviceId)?.configurationGeneration ?: return
        val id = ServiceId(serviceId)
        // Cursors have the form "facet:offset"; a "timeline:N" cursor gives null here, but in that
        // case the entity phase is skipped anyway.
        var entityOffset = journal.cursor?.takeOffset("entities") ?: 0
        // A journal already in the timeline phase skips entity paging and resumes from its
        // timeline cursor.
        if (journal.phase != MigrationPhase.TIMELINE_IN_PROGRESS.name) {
            do {
                val page = entities.migrationPage(id, entityOffset, PAGE_SIZE)
                // Offsets advance by scanned rows, not converted ones, so a malformed row is
                // skipped rather than re-read; for example, 200 scanned rows with 3 rejected move
                // the offset by 200 but add 197 to migratedRowCount.
                val records = page.rows.mapNotNull { it.toPresentationRecordOrNull() }
                // Artwork migration failures are swallowed per row and never block the chunk.
                page.rows.forEach { runCatching { artworkMigrator(it, generation) } }
                entityOffset += page.scannedRowCount
                journal = journal.advance(MigrationPhase.ENTITIES_IN_PROGRESS, "entities:$entityOffset", records.size)
                // The loop ends on a page shorter than PAGE_SIZE; when the last page is exactly
                // full, one more empty page is fetched and published.
                cache.publishEntityChunk(id, generation, records, journal)
            } while (page.scannedRowCount >= PAGE_SIZE)
            // An empty timeline chunk carries the phase switch, so the journal records the
            // transition even when no timeline rows follow.
            journal = journal.advance(MigrationPhase.TIMELINE_IN_PROGRESS, "timeline:0", 0)
            cache.publishTimelineChunk(id, generation, emptyList(), journal)
        }
        var timelineOffset = journal.cursor?.takeOffset("timeline") ?: 0
        do {
            val page = timelines.migrationPage(id, timelineOffset, PAGE_SIZE)
            val records = page.rows.mapNotNull { it.toPresentationRecordOrNull() }
            timelineOffset += page.scannedRowCount
            journal = journal.advance(MigrationPhase.TIMELINE_IN_PROGRESS, "timeline:$timelineOffset", records.size)
            cache.publishTimelineChunk(id, generation, records, journal)
        } while (page.scannedRowCount >= PAGE_SIZE)
        // Refresh state is copied per facet only when a legacy store was supplied and holds a
        // record; any earlier failure count marks it BACKED_OFF, otherwise CACHED.
        ForegroundFacet.entries.forEach { facet ->
            legacyRefresh?.read(id, generation, facet.name)?.let {
                cache.publishRefreshMetadata(
                    PresentationRefreshRecord(
                        serviceId = id,
                        configurationGeneration = generation,
                        facet = facet.name,
                        lastSuccessAt = it.lastSuccessAt,
                        lastAttemptAt = it.lastAttemptAt,
                        failureCount = it.failureCount,
                        retryAfter = it.retryAfter,
                        freshnessCode = if (it.failureCount > 0) "BACKED_OFF" else "CACHED",
                    ),
                )
            }
        }
        // The final empty chunk carries the completed journal with a null cursor, the phase the
        // early return above checks for on later calls.
        journal = journal.advance(MigrationPhase.COMPLETE_EXCEPT_LEGACY_ARTWORK, null, 0)
        cache.publishTimelineChunk(id, generation, emptyList(), journal)
    }

    // Returns a new journal copy; migratedRowCount accumulates only converted rows, and any
    // earlier error code is cleared.
    private fun MigrationJournalEntity.advance(
        phase: MigrationPhase,
        cursor: String?,
        addedRows: Int,
    ) = copy(
        phase = phase.name,
        cursor = cursor,
        migratedRowCount = migratedRowCount + addedRows,
        redactedErrorCode = null,
        attemptedAt = nowEpochMillis(),
    )

    private companion object { const val PAGE_SIZE = 200 }
}

/** Returns the non-negative offset when this value is a two-part key for [expectedFacet]. */
private fun String.takeOffset(expectedFacet: String): Int? {
    // For example, "entities:400" gives 400, while "timeline:400" asked for "entities",
    // "entities:-1" or "a:b:c" give null.
    val fields = split(':').takeIf { it.size == 2 && it[0] == expectedFacet } ?: return null
    return fields[1].toIntOrNull()?.takeIf { it >= 0 }
}

/** Converts one stored entity snapshot without letting malformed historic cache data stop migration. */
internal fun EntitySnapshot.toPresentationRecordOrNull(): PresentationEntityRecord? = runCatching {
    val identity = ref.toPresentationIdentity()
    // Falls back from title to name to a kind label; for example, DOWNLOAD becomes "Download
    // item".
    val title = text("title") ?: text("name") ?: "${ref.kind.displayName()} item"
    val subtitle = listOf("subtitle", "episodeLabel", "seriesTitle", "artistName").firstNotNullOfOrNull(::text)
    // The query string is cut before the path is validated, and a validation exception anywhere in
    // this block turns the whole row into null.
    val artwork = listOf("posterPath", "artworkPath").firstNotNullOfOrNull(::text)
        ?.substringBefore('?')
        ?.also(PresentationIngressPolicy::validateRelativeCandidate)
    PresentationIngressPolicy.validateDisplayText(title, "entity title")
    subtitle?.let { PresentationIngressPolicy.validateDisplayText(it, "entity subtitle") }
    // The "monitored" flag passes through as is; a missing or non-flag value becomes null.
    val isFuture = (payload["monitored"] as? EntityValue.Flag)?.value
    PresentationEntityRecord(
        ref = identity,
        sortTime = sortTime,
        coarseState = coarseState.toPublicCode(),
        projection = PresentationProjection.MediaCard(
            title = title,
            subtitle = subtitle,
            progressPermille = progressPermille(),
            monitored = isFuture,
            publicStatusCode = coarseState.toPublicCode(),
            artworkCandidate = artwork,
        ),
        updatedAt = updatedAt,
    )
}.getOrNull()

/** Converts one stored timeline event, or returns null when it cannot be converted. */
internal fun TimelineEvent.toPresentationRecordOrNull(): PresentationTimelineRecord? = runCatching {
    val identity = item.toPresentationIdentity()
    // A blank summary falls back to the event type in sentence case, so a type named ABC_DEF would
    // read "Abc def".
    val title = summary.ifBlank { type.name.replace('_', ' ').lowercase().replaceFirstChar { it.titlecase() } }
    PresentationIngressPolicy.validateDisplayText(title, "timeline title")
    // The event identity hashes service, dedupe hash, time and type, so re-running the migration
    // over the same event yields the same identity.
    PresentationTimelineRecord(
        eventIdentity = stableDigest(serviceId.value, dedupeHash, eventAt.toEpochMilli().toString(), type.name),
        item = identity,
        occurredAt = eventAt,
        type = type,
        provenance = provenance,
        projection = PresentationProjection.TimelineCard(
            title = title,
            subtitle = null,
            publicEventCode = type.name.toPublicCode(),
        ),
    )
}.getOrNull()

private fun EntitySnapshot.text(key: String): String? = (payload[key] as? EntityValue.Text)?.value

private fun EntitySnapshot.progressPermille(): Int? {
    val value = (payload["progress"] as? EntityValue.Number)?.value ?: return null
    // Values from 0 to 1 are read as fractions and values up to 100 as percentages: 0.5 gives 500
    // and 42.0 gives 420. 1.0 gives 1000 because the first range wins, and negatives or values
    // above 100 give null.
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

/**
 * Ids of 1 to 128 letters, digits, dots, underscores or hyphens pass through unchanged, except for
 * downloads, whose ids are always hashed. Anything else is replaced by a SHA-256 digest over the
 * kind name and the id.
 */
private fun String.safePresentationIdentity(kind: ItemKind): String =
    if (kind != ItemKind.DOWNLOAD && matches(Regex("[A-Za-z0-9._-]{1,128}"))) this
    else stableDigest(kind.name, this)

/**
 * Normalises to upper snake case, so "in progress" becomes IN_PROGRESS. Results not starting with
 * a letter or longer than 64 characters, such as "2nd", collapse to UNKNOWN.
 */
private fun String.toPublicCode(): String = uppercase().replace(Regex("[^A-Z0-9]+"), "_").trim('_')
    .takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,63}")) }
    ?: "UNKNOWN"

private fun ItemKind.displayName(): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.titlecase() }

private fun stableDigest(vararg fields: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    fields.forEach { field ->
        val bytes = field.toByteArray(Charsets.UTF_8)
        // Each field is prefixed with its 4-byte length, so ("ab", "c") and ("a", "bc") hash
        // differently.
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
        digest.update(bytes)
    }
    // Produces 64 lowercase hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
