package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.storage.ForegroundRefreshStateStore
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.core.storage.SqliteTimelineStore
import dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.integration.ForegroundFacet
import dev.calvelor.nzb720.integration.PresentationRefreshRecord
import dev.calvelor.nzb720.integration.RoomPresentationCacheStore

class LegacyPresentationCacheMigration(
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
        var journal = database.migrationDao().latestMigration(serviceId) ?: return
        // A finished journal returns early, so repeated calls do no work.
        if (journal.phase == "COMPLETE_EXCEPT_LEGACY_ARTWORK") return
        // Without a configuration generation there is nothing to tag records with, so migration
        // waits.
        val generation = database.configurationDao().service(serviceId)?.configurationGeneration ?: return
        var entityOffset = journal.cursor?.takeOffset("entities") ?: 0
        if (journal.phase != MigrationPhase.TIMELINE_IN_PROGRESS.name) {
            do {
                val page = entities.migrationPage(serviceId, entityOffset, PAGE_SIZE)
                val records = page.rows.mapNotNull { it.toPresentationRecordOrNull() }
                // Artwork is attempted for every scanned row, including ones with no presentation
                // record, and a failure is swallowed so one bad image cannot stall the page or the
                // cursor.
                page.rows.forEach { runCatching { artworkMigrator(it, generation) } }
                // The offset advances by rows scanned, not records kept, so rows that map to null
                // are not rescanned on resume.
                entityOffset += page.scannedRowCount
                // The cursor is stored in the same chunk as the records, so a crash resumes after
                // the last published page rather than duplicating it.
                journal = journal.advance(MigrationPhase.ENTITIES_IN_PROGRESS, "entities:$entityOffset", records.size)
                cache.publishEntityChunk(serviceId, generation, records, journal)
            } while (page.scannedRowCount >= PAGE_SIZE)
            // Switching phase before any timeline rows are read makes a restart skip the entity
            // loop entirely and begin the timeline at offset zero.
            journal = journal.advance(MigrationPhase.TIMELINE_IN_PROGRESS, "timeline:0", 0)
            cache.publishTimelineChunk(serviceId, generation, emptyList(), journal)
        }
        var timelineOffset = journal.cursor?.takeOffset("timeline") ?: 0
        do {
            val page = timelines.migrationPage(serviceId, timelineOffset, PAGE_SIZE)
            val records = page.rows.mapNotNull { it.toPresentationRecordOrNull() }
            timelineOffset += page.scannedRowCount
            journal = journal.advance(MigrationPhase.TIMELINE_IN_PROGRESS, "timeline:$timelineOffset", records.size)
            cache.publishTimelineChunk(serviceId, generation, records, journal)
        } while (page.scannedRowCount >= PAGE_SIZE)
        // Facets with no legacy refresh state are skipped, and any failure count above zero is
        // carried over as a backed-off state.
        ForegroundFacet.entries.forEach { facet ->
            legacyRefresh?.read(serviceId, generation, facet.name)?.let {
                cache.publishRefreshMetadata(
                    PresentationRefreshRecord(
                        serviceId = serviceId,
                        configurationGeneration = generation,
                        facetKey = facet.name,
                        lastSuccessAt = it.lastSuccessAt,
                        lastAttemptAt = it.lastAttemptAt,
                        consecutiveFailures = it.failureCount,
                        retryAfter = it.retryAfter,
                        state = if (it.failureCount > 0) "BACKED_OFF" else "CACHED",
                        categoryFingerprint = null,
                    ),
                )
            }
        }
        // The final phase is written through an empty timeline chunk, since publishing a chunk is
        // how the journal gets persisted.
        journal = journal.advance(MigrationPhase.COMPLETE_EXCEPT_LEGACY_ARTWORK, null, 0)
        cache.publishTimelineChunk(serviceId, generation, emptyList(), journal)
    }

    private fun MigrationJournalEntity.advance(
        phase: MigrationPhase,
        cursor: String?,
        addedRows: Int,
    ) = copy(
        phase = phase.name,
        cursor = cursor,
        migratedRowCount = migratedRowCount + addedRows,
        lastErrorCode = null,
        lastErrorMessage = null,
        updatedAt = nowEpochMillis(),
    )

    private companion object { const val PAGE_SIZE = 200 }
}
