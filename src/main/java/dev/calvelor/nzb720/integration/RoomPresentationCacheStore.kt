/*
 * Serves a Room-backed presentation cache of services, entity snapshots, timeline events and
 * refresh metadata. Writers encode and validate records outside a transaction, then inside one
 * confirm that the service's configuration generation is still current before upserting or
 * replacing rows. Every observed query joins its table to service_public on serviceId and
 * configurationGeneration, so rows of disabled services or older generations never surface. Each
 * observed query is wrapped in invalidatedBy, which re-runs it on the IO dispatcher whenever a
 * listed table changes. Rows that fail to decode are skipped rather than failing the flow, and the
 * dashboard and download-client views are assembled by combining these flows.
 */
package dev.calvelor.nzb720.integration

import android.database.Cursor
import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.storage.presentation.EntitySnapshotEntity
import dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationCodecs
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjectionReader
import dev.calvelor.nzb720.core.storage.presentation.ProjectionKey
import dev.calvelor.nzb720.core.storage.presentation.RefreshMetadataEntity
import dev.calvelor.nzb720.core.storage.presentation.TimelineSnapshotEntity
import dev.calvelor.nzb720.core.storage.presentation.UnclassifiedProjectionException
import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardDownloadState
import dev.calvelor.nzb720.features.dashboard.DashboardQueueSummary
import dev.calvelor.nzb720.features.dashboard.DashboardServiceHealth
import dev.calvelor.nzb720.features.downloads.ClientConnection
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadEntry
import dev.calvelor.nzb720.features.downloads.DownloadItemState
import dev.calvelor.nzb720.features.downloads.DownloadProgress
import dev.calvelor.nzb720.features.downloads.DownloadProtocol
import dev.calvelor.nzb720.features.downloads.HistoryCapability
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

/**
 * The database is used both through its DAOs and through raw SQL on its open helper; ioDispatcher
 * is where every observed query runs.
 */
class RoomPresentationCacheStore(
    private val database: PresentationDatabase,
    private val codecs: PresentationCodecs = PresentationCodecs.reviewedDefaults(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Returns null when no configuration row exists for the id. The returned string is the value
     * the publish and replace methods must be given, because requireCurrentGeneration compares it
     * exactly.
     */
    suspend fun configurationGeneration(serviceId: ServiceId): String? =
        database.configurationDao().service(serviceId.value)?.configurationGeneration

    /**
     * Emits enabled services sorted case-insensitively by label, with serviceId as tie-breaker,
     * capped at MAX_INITIAL_ROWS (50), and re-queries on every service_public change.
     */
    fun observeServices(): Flow<List<CachedPresentationService>> =
        invalidatedBy("service_public") {
            val query = SimpleSQLiteQuery(
                """
                SELECT serviceId, kind, displayLabel, statusCode, configurationGeneration,
                       lastProbeAt, lastSyncAt
                FROM service_public
                WHERE enabled = 1
                ORDER BY displayLabel COLLATE NOCASE, serviceId
                LIMIT $MAX_INITIAL_ROWS
                """.trimIndent()
            )
            // Column indexes below follow the SELECT order, from 0 for serviceId to 6 for
            // lastSyncAt.
            database.openHelper.readableDatabase.query(query).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // A row whose label or status code fails validation, whose kind is not a
                        // ServiceKind constant, or which otherwise throws while reading is
                        // dropped; the other rows still emit.
                        runCatching {
                            val label = cursor.getString(2)
                            PresentationIngressPolicy.validateDisplayText(label, "service label")
                            val statusCode = cursor.getString(3)
                            PresentationIngressPolicy.validateCode(statusCode)
                            add(
                                CachedPresentationService(
                                    serviceId = ServiceId(cursor.getString(0)),
                                    kind = ServiceKind.valueOf(cursor.getString(1)),
                                    label = label,
                                    statusCode = statusCode,
                                    configurationGeneration = cursor.getString(4),
                                    lastProbeAt = cursor.instantOrNull(5),
                                    lastSyncAt = cursor.instantOrNull(6),
                                )
                            )
                        }
                    }
                }
            }
        }

    /**
     * Emits snapshots of the chosen services under the given scope, newest sortTime first and
     * remoteId as tie-breaker. limit must be in 1..50 and at most 50 services may be selected,
     * otherwise it throws before building any query.
     */
    fun observeEntities(
        serviceIds: Set<ServiceId>,
        scope: SyncScope,
        limit: Int = MAX_INITIAL_ROWS,
    ): Flow<List<EntitySnapshot>> {
        require(limit in 1..MAX_INITIAL_ROWS) {
            "Presentation page size must be between 1 and $MAX_INITIAL_ROWS"
        }
        require(serviceIds.size <= MAX_INITIAL_ROWS) { "Presentation service selection is too large" }
        // An empty selection returns a single empty emission and never observes the tables, so
        // later inserts do not make it re-emit.
        if (serviceIds.isEmpty()) return flowOf(emptyList())
        // Bind values are appended in the exact order their ? placeholders appear in the SQL, with
        // limit added last for LIMIT ?.
        val arguments = mutableListOf<Any?>()
        // Sorting makes the placeholder list deterministic; for example ids {b, a} give "?,?" with
        // arguments [a, b].
        val serviceClause = serviceIds.sortedBy { it.value }.joinToString(",") { id ->
            arguments += id.value
            "?"
        }
        val filters = mutableListOf("e.serviceId IN ($serviceClause)")
        when (scope) {
            SyncScope.Full -> Unit
            // Attention compares coarse states case-insensitively against fixed literals, so it
            // adds no bind arguments.
            SyncScope.Attention -> filters += "LOWER(e.coarseState) IN ('queued','paused','stopped','failed','warning','missing','wanted')"
            is SyncScope.Kinds -> {
                val kinds = scope.kinds.sortedBy { it.name }
                // A Kinds scope with no kinds also short-circuits to one empty emission without
                // observing the tables.
                if (kinds.isEmpty()) return flowOf(emptyList())
                // Each kind appends its name to arguments while emitting a ?, keeping bind values
                // aligned with placeholders.
                filters += "e.entityKind IN (${kinds.joinToString(",") { arguments += it.name; "?" }})"
            }
            is SyncScope.Item -> {
                // These equalities are ANDed with the IN clause, so an item whose service is not
                // in serviceIds matches nothing.
                filters += "e.serviceId = ?"; arguments += scope.ref.serviceId.value
                filters += "e.entityKind = ?"; arguments += scope.ref.kind.name
                filters += "e.remoteId = ?"; arguments += scope.ref.remoteId.value
            }
        }
        arguments += limit
        // The SQL and bind values are built once, outside the flow, and reused on every re-run.
        val query = SimpleSQLiteQuery(
            """
            SELECT e.serviceId, e.entityKind, e.remoteId, e.parentId, e.sortTime,
                   e.coarseState, e.projectionVersion, e.projectionPayload, e.updatedAt
            FROM entity_snapshot e
            INNER JOIN service_public s
              ON s.serviceId = e.serviceId
             AND s.configurationGeneration = e.configurationGeneration
            WHERE s.enabled = 1 AND ${filters.joinToString(" AND ")}
            ORDER BY e.sortTime DESC, e.remoteId
            LIMIT ?
            """.trimIndent(),
            arguments.toTypedArray(),
        )
        // Changes to service_public re-run the query too, because disabling a service or changing
        // its generation changes which snapshots pass the join.
        return invalidatedBy("entity_snapshot", "service_public") {
            database.openHelper.readableDatabase.query(query).use { cursor ->
                buildList { while (cursor.moveToNext()) cursor.decodeEntity()?.let(::add) }
            }
        }
    }

    /**
     * Emits events of one item, picked newest occurredAt first in SQL and then reordered by
     * TimelineOrdering after decoding; limit must be in 1..50.
     */
    fun observeTimeline(item: ItemRef, limit: Int = MAX_INITIAL_ROWS): Flow<List<TimelineEvent>> {
        require(limit in 1..MAX_INITIAL_ROWS) {
            "Presentation page size must be between 1 and $MAX_INITIAL_ROWS"
        }
        val query = SimpleSQLiteQuery(
            """
            SELECT t.serviceId, t.eventIdentity, t.itemKind, t.itemId, t.parentId,
                   t.occurredAt, t.eventType, t.provenance, t.projectionVersion,
                   t.projectionPayload
            FROM timeline_snapshot t
            INNER JOIN service_public s
              ON s.serviceId = t.serviceId
             AND s.configurationGeneration = t.configurationGeneration
            WHERE s.enabled = 1
              AND t.serviceId = ? AND t.itemKind = ? AND t.itemId = ?
            ORDER BY t.occurredAt DESC, t.eventIdentity
            LIMIT ?
            """.trimIndent(),
            arrayOf<Any?>(item.serviceId.value, item.kind.name, item.remoteId.value, limit),
        )
        // Service changes re-run the query as well, since disabling a service or changing its
        // generation hides its events.
        return invalidatedBy("timeline_snapshot", "service_public") {
            // LIMIT decides which rows (at most 50) are read; sortedWith only reorders that page
            // and cannot bring in older rows.
            database.openHelper.readableDatabase.query(query).use { cursor ->
                buildList { while (cursor.moveToNext()) cursor.decodeTimeline()?.let(::add) }
                    .sortedWith(TimelineOrdering)
            }
        }
    }

    /**
     * combine waits until both flows have emitted once, then rebuilds DashboardData whenever
     * either emits; the entities come from all enabled services together.
     */
    fun observeDashboard(): Flow<DashboardData> = combine(
        observeServices(),
        observeAllEntities(SyncScope.Full),
    ) { services, entities -> dashboardData(services, entities) }

    /**
     * Each enabled service of a download-client kind becomes one snapshot.
     * operationReadyServiceIds decides which are Online, and by default none are; freshness comes
     * from the QUEUE facet's refresh metadata.
     */
    fun observeDownloadClients(
        operationReadyServiceIds: Flow<Set<ServiceId>> = flowOf(emptySet()),
    ): Flow<List<DownloadClientSnapshot>> = combine(
        observeServices(),
        observeAllEntities(SyncScope.Kinds(setOf(ItemKind.DOWNLOAD))),
        observeRefreshMetadata("QUEUE"),
        operationReadyServiceIds,
    ) { services, entities, freshness, ready ->
        downloadClients(services, entities, freshness, ready)
    }

    /**
     * Returns null when migrationJournal is null, otherwise the upsert's result, because the
     * transaction block yields its last let. Throws without writing when encoding rejects a record
     * or the generation is stale.
     */
    suspend fun publishEntityChunk(
        serviceId: ServiceId,
        configurationGeneration: String,
        records: List<PresentationEntityRecord>,
        migrationJournal: MigrationJournalEntity? = null,
    ): Unit? {
        // Encoding and validation run before the transaction is opened.
        val rows = encodeEntities(serviceId, configurationGeneration, records)
        return database.withTransaction {
            // Checking inside the transaction keeps the check and the writes in one atomic unit,
            // so a failed check rolls everything back.
            requireCurrentGeneration(serviceId, configurationGeneration)
            // Upsert only adds or overwrites rows; rows missing from this chunk stay in place,
            // unlike in replaceEntityFacet.
            database.snapshotDao().upsertEntities(rows)
            migrationJournal?.let { database.migrationDao().upsertMigration(it) }
        }
    }

    /**
     * Replaces every snapshot of one kind for this service and generation with records, and stores
     * the refresh in the same transaction. An empty records list clears the facet.
     */
    suspend fun replaceEntityFacet(
        serviceId: ServiceId,
        configurationGeneration: String,
        kind: ItemKind,
        records: List<PresentationEntityRecord>,
        refresh: PresentationRefreshRecord,
    ) {
        // Both checks throw before any encoding or writing, so a mismatched call leaves the
        // database untouched.
        require(records.all { it.ref.kind == kind }) { "Replacement rows must belong to the requested facet" }
        require(
            refresh.serviceId == serviceId &&
                refresh.configurationGeneration == configurationGeneration
        ) { "Refresh metadata must use the replacement generation" }
        val rows = encodeEntities(serviceId, configurationGeneration, records)
        database.withTransaction {
            requireCurrentGeneration(serviceId, configurationGeneration)
            // Delete and upsert share one transaction, so observers are not re-run on a
            // half-replaced facet; rows of other kinds or other generations are left alone.
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM entity_snapshot WHERE serviceId = ? AND configurationGeneration = ? AND entityKind = ?",
                arrayOf(serviceId.value, configurationGeneration, kind.name),
            )
            database.snapshotDao().upsertEntities(rows)
            database.snapshotDao().upsertRefreshMetadata(refresh.toEntity())
        }
    }

    /**
     * Follows the same steps as publishEntityChunk for timeline rows: encode outside the
     * transaction, check the generation, upsert, then optionally journal.
     */
    suspend fun publishTimelineChunk(
        serviceId: ServiceId,
        configurationGeneration: String,
        records: List<PresentationTimelineRecord>,
        migrationJournal: MigrationJournalEntity? = null,
    ): Unit? {
        val rows = encodeTimeline(serviceId, configurationGeneration, records)
        return database.withTransaction {
            requireCurrentGeneration(serviceId, configurationGeneration)
            database.snapshotDao().upsertTimeline(rows)
            migrationJournal?.let { database.migrationDao().upsertMigration(it) }
        }
    }

    /**
     * Replaces one item's timeline for the current generation. An empty records list leaves the
     * item with no events while still storing the refresh.
     */
    suspend fun replaceItemTimeline(
        serviceId: ServiceId,
        configurationGeneration: String,
        item: ItemRef,
        records: List<PresentationTimelineRecord>,
        refresh: PresentationRefreshRecord,
    ) {
        // Every record must point at this item, and the item must belong to serviceId.
        require(item.serviceId == serviceId && records.all { it.item == item }) {
            "Timeline replacement crossed an item boundary"
        }
        require(
            refresh.serviceId == serviceId &&
                refresh.configurationGeneration == configurationGeneration
        ) { "Refresh metadata must use the replacement generation" }
        val rows = encodeTimeline(serviceId, configurationGeneration, records)
        database.withTransaction {
            requireCurrentGeneration(serviceId, configurationGeneration)
            // The delete matches kind and remoteId only, so events of this item stored under any
            // parentId are removed.
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM timeline_snapshot WHERE serviceId = ? AND configurationGeneration = ? AND itemKind = ? AND itemId = ?",
                arrayOf(serviceId.value, configurationGeneration, item.kind.name, item.remoteId.value),
            )
            database.snapshotDao().upsertTimeline(rows)
            database.snapshotDao().upsertRefreshMetadata(refresh.toEntity())
        }
    }

    /**
     * Writes refresh metadata alone, and is rejected when its generation is no longer current.
     */
    suspend fun publishRefreshMetadata(refresh: PresentationRefreshRecord) {
        database.withTransaction {
            requireCurrentGeneration(refresh.serviceId, refresh.configurationGeneration)
            database.snapshotDao().upsertRefreshMetadata(refresh.toEntity())
        }
    }

    /**
     * Queries all enabled services at once. Only Full and Kinds scopes are accepted; any other
     * scope throws as soon as this is called, before a flow exists.
     */
    private fun observeAllEntities(scope: SyncScope): Flow<List<EntitySnapshot>> {
        val arguments = mutableListOf<Any?>()
        val filter = when (scope) {
            // An empty filter leaves the WHERE clause as just the enabled check.
            SyncScope.Full -> ""
            is SyncScope.Kinds -> {
                val kinds = scope.kinds.sortedBy { it.name }
                if (kinds.isEmpty()) return flowOf(emptyList())
                "AND e.entityKind IN (${kinds.joinToString(",") { arguments += it.name; "?" }})"
            }
            else -> error("Only full or kind-scoped all-service presentation queries are supported")
        }
        // The 50-row cap applies to the whole result across all services, not to each service.
        arguments += MAX_INITIAL_ROWS
        val query = SimpleSQLiteQuery(
            """
            SELECT e.serviceId, e.entityKind, e.remoteId, e.parentId, e.sortTime,
                   e.coarseState, e.projectionVersion, e.projectionPayload, e.updatedAt
            FROM entity_snapshot e
            INNER JOIN service_public s
              ON s.serviceId = e.serviceId
             AND s.configurationGeneration = e.configurationGeneration
            WHERE s.enabled = 1 $filter
            ORDER BY e.sortTime DESC, e.remoteId
            LIMIT ?
            """.trimIndent(),
            arguments.toTypedArray(),
        )
        return invalidatedBy("entity_snapshot", "service_public") {
            database.openHelper.readableDatabase.query(query).use { cursor ->
                buildList { while (cursor.moveToNext()) cursor.decodeEntity()?.let(::add) }
            }
        }
    }

    /**
     * Maps each enabled service's current-generation row for the facet to its last success time. A
     * null value means metadata exists without a success, which downloadClients treats differently
     * from a missing key.
     */
    private fun observeRefreshMetadata(facet: String): Flow<Map<ServiceId, Instant?>> {
        val query = SimpleSQLiteQuery(
            """
            SELECT r.serviceId, r.lastSuccessAt
            FROM refresh_metadata r
            INNER JOIN service_public s
              ON s.serviceId = r.serviceId
             AND s.configurationGeneration = r.configurationGeneration
            WHERE s.enabled = 1 AND r.facet = ?
            LIMIT $MAX_INITIAL_ROWS
            """.trimIndent(),
            arrayOf<Any?>(facet),
        )
        return invalidatedBy("refresh_metadata", "service_public") {
            database.openHelper.readableDatabase.query(query).use { cursor ->
                buildMap {
                    while (cursor.moveToNext()) {
                        // A row that throws while reading is skipped, and the rest are still
                        // mapped.
                        runCatching { put(ServiceId(cursor.getString(0)), cursor.instantOrNull(1)) }
                    }
                }
            }
        }
    }

    /**
     * Checks that the chunk holds at most 200 records, all from this service and with well-formed
     * identities, then encodes each projection under a key of service kind, entity kind and
     * version. Records whose encode throws UnclassifiedProjectionException are left out, so the
     * result may be shorter than records.
     */
    private suspend fun encodeEntities(
        serviceId: ServiceId,
        generation: String,
        records: List<PresentationEntityRecord>,
    ): List<EntitySnapshotEntity> {
        // The 200 limit applies to each call, so larger sets must be sent as several chunks.
        require(records.size <= 200) { "Presentation transaction row limit exceeded" }
        require(records.all { it.ref.serviceId == serviceId }) {
            "Presentation transaction crossed a service boundary"
        }
        records.forEach { record ->
            record.ref.remoteId.value.requireSafePresentationIdentity("Entity identity")
            record.ref.parentId?.value?.requireSafePresentationIdentity("Entity parent identity")
        }
        // serviceKind throws when the service row is missing, so a removed service fails before
        // anything is encoded.
        val kind = serviceKind(serviceId)
        // A record of a service and kind with no reviewed projector stays in the encrypted cache alone.
        val rows = records.mapNotNull { record ->
            val payload = try {
                codecs.encode(ProjectionKey(kind, record.ref.kind.name, record.projection.version), record.projection)
            } catch (_: UnclassifiedProjectionException) {
                return@mapNotNull null
            }
            // coarseState passes through checkedPublicCode, so "queued" is stored as "QUEUED"; the
            // readers lowercase it again before matching.
            EntitySnapshotEntity(
                serviceId = serviceId.value,
                configurationGeneration = generation,
                entityKind = record.ref.kind.name,
                remoteId = record.ref.remoteId.value,
                parentId = record.ref.parentId?.value,
                sortTime = record.sortTime?.toEpochMilli(),
                coarseState = record.coarseState.checkedPublicCode("coarse state"),
                projectionVersion = record.projection.version,
                projectionPayload = payload,
                updatedAt = record.updatedAt.toEpochMilli(),
            )
        }
        // Validation covers the whole batch that survived filtering, so one invalid payload
        // rejects the chunk before any transaction opens.
        PresentationCodecs.validateBatch(rows.map { it.projectionPayload })
        return rows
    }

    /**
     * Matches encodeEntities for events, except that every projection key uses the fixed label
     * "TIMELINE" instead of the item kind.
     */
    private suspend fun encodeTimeline(
        serviceId: ServiceId,
        generation: String,
        records: List<PresentationTimelineRecord>,
    ): List<TimelineSnapshotEntity> {
        require(records.size <= 200) { "Presentation transaction row limit exceeded" }
        require(records.all { it.item.serviceId == serviceId }) {
            "Presentation transaction crossed a service boundary"
        }
        val kind = serviceKind(serviceId)
        // Identity checks run inside mapNotNull, so a bad identity throws and rejects the whole
        // chunk instead of skipping the row.
        val rows = records.mapNotNull { record ->
            record.eventIdentity.requireSafePresentationIdentity("Timeline identity")
            record.item.remoteId.value.requireSafePresentationIdentity("Timeline item identity")
            record.item.parentId?.value?.requireSafePresentationIdentity("Timeline parent identity")
            TimelineSnapshotEntity(
                serviceId = serviceId.value,
                configurationGeneration = generation,
                eventIdentity = record.eventIdentity,
                itemKind = record.item.kind.name,
                itemId = record.item.remoteId.value,
                parentId = record.item.parentId?.value,
                occurredAt = record.occurredAt.toEpochMilli(),
                eventType = record.type.name,
                provenance = record.provenance.name,
                projectionVersion = record.projection.version,
                projectionPayload = try {
                    /**
                     * An UnclassifiedProjectionException drops only this event.
                     */
                    codecs.encode(ProjectionKey(kind, "TIMELINE", record.projection.version), record.projection)
                } catch (_: UnclassifiedProjectionException) {
                    return@mapNotNull null
                },
            )
        }
        PresentationCodecs.validateBatch(rows.map { it.projectionPayload })
        return rows
    }

    /**
     * Returns the stored kind string that ProjectionKey takes, and throws when the service row is
     * gone.
     */
    private suspend fun serviceKind(serviceId: ServiceId): String =
        database.configurationDao().service(serviceId.value)?.kind ?: error("Presentation service is unavailable")

    /**
     * Throws IllegalArgumentException when the service is gone or its generation differs from the
     * writer's; inside withTransaction this rolls back the writes.
     */
    private suspend fun requireCurrentGeneration(serviceId: ServiceId, generation: String) {
        val service = database.configurationDao().service(serviceId.value)
        require(service != null && service.configurationGeneration == generation) { "Presentation generation is stale" }
    }

    /**
     * Decodes a row of the entity SELECT (columns 0 to 8) into an EntitySnapshot, or returns null
     * on any failure such as an unreadable projection, a version mismatch, an unknown kind or an
     * invalid state code.
     */
    private fun Cursor.decodeEntity(): EntitySnapshot? = runCatching {
        val projectionVersion = getInt(6)
        val card = PresentationProjectionReader.media(getBlob(7))
            ?: error("Invalid media projection")
        require(card.version == projectionVersion) { "Media projection version mismatch" }
        val serviceId = ServiceId(getString(0))
        val kind = ItemKind.valueOf(getString(1))
        val remoteId = RemoteId(getString(2))
        val parentId = stringOrNull(3)?.let(::RemoteId)
        // title and publicStatusCode are always present; the other keys are added only when the
        // card carries a value.
        val payload = mutableMapOf<String, EntityValue>("title" to EntityValue.Text(card.title))
        card.subtitle?.let { payload["subtitle"] = EntityValue.Text(it) }
        card.progressPermille?.let { payload["progress"] = EntityValue.Number(it / 1000.0) }
        card.monitored?.let { payload["monitored"] = EntityValue.Flag(it) }
        payload["publicStatusCode"] = EntityValue.Text(card.publicStatusCode)
        card.artworkCandidate?.let { payload["posterPath"] = EntityValue.Text(it) }
        val coarseState = getString(5)
        PresentationIngressPolicy.validateCode(coarseState)
        // A movie or an episode is AVAILABLE exactly when it has a file (ArrServiceAdapter's
        // snapshots), which the library's availability filters read.
        if (kind == ItemKind.MOVIE || kind == ItemKind.EPISODE) payload["hasFile"] = EntityValue.Flag(coarseState == "AVAILABLE")
        EntitySnapshot(
            ref = ItemRef(serviceId, kind, remoteId, parentId),
            parentId = parentId,
            sortTime = instantOrNull(4),
            coarseState = coarseState,
            payload = payload,
            etag = null,
            updatedAt = Instant.ofEpochMilli(getLong(8)),
        )
    }.getOrNull()

    /**
     * Decodes a row of the timeline SELECT (columns 0 to 9), or returns null on any failure.
     */
    private fun Cursor.decodeTimeline(): TimelineEvent? = runCatching {
        val version = getInt(8)
        val card = PresentationProjectionReader.timeline(getBlob(9)) ?: error("Invalid timeline projection")
        require(card.version == version) { "Timeline projection version mismatch" }
        val serviceId = ServiceId(getString(0))
        val identity = getString(1)
        val item = ItemRef(serviceId, ItemKind.valueOf(getString(2)), RemoteId(getString(3)), stringOrNull(4)?.let(::RemoteId))
        val occurredAt = Instant.ofEpochMilli(getLong(5))
        val provenance = EventProvenance.valueOf(getString(7))
        // remoteEventId is kept only for SERVER_HISTORY events. receivedAt reuses occurredAt, and
        // summary joins whichever of title and subtitle are present with " · ".
        TimelineEvent(
            serviceId = serviceId,
            remoteEventId = identity.takeIf { provenance == EventProvenance.SERVER_HISTORY },
            item = item,
            eventAt = occurredAt,
            receivedAt = occurredAt,
            type = TimelineEventType.valueOf(getString(6)),
            provenance = provenance,
            summary = listOfNotNull(card.title, card.subtitle).joinToString(" · "),
            dedupeHash = identity,
        )
    }.getOrNull()

    /**
     * Builds the dashboard only from the two cached lists: health from each service's status code,
     * queue counts from DOWNLOAD rows, and calendar entries from dated media rows.
     */
    private fun dashboardData(
        services: List<CachedPresentationService>,
        entities: List<EntitySnapshot>,
    ): DashboardData {
        // Wherever an entity's service is missing from this map, the raw service id is shown
        // instead of a label.
        val labels = services.associate { it.serviceId to it.label }
        val health = services.map { service ->
            DashboardServiceHealth(
                serviceId = service.serviceId,
                label = service.label,
                kind = service.kind,
                state = service.statusCode.dashboardState(),
                detail = service.statusCode.dashboardDetail(),
                checkedAt = service.lastProbeAt,
            )
        }
        // Only DOWNLOAD rows count toward queues. States outside both listed sets are counted in
        // neither pendingCount nor activeCount.
        val activeDownloads = entities.filter { it.ref.kind == ItemKind.DOWNLOAD }
        // Only services with at least one DOWNLOAD row get a summary; for example rows queued,
        // downloading and failed give pendingCount 1 and activeCount 1.
        val queues = activeDownloads.groupBy { it.ref.serviceId }.map { (serviceId, rows) ->
            DashboardQueueSummary(
                serviceId = serviceId,
                serviceLabel = labels[serviceId] ?: serviceId.value,
                pendingCount = rows.count { it.coarseState.lowercase(Locale.ROOT) in setOf("queued", "paused", "stopped") },
                activeCount = rows.count { it.coarseState.lowercase(Locale.ROOT) in setOf("downloading", "seeding", "extracting", "verifying") },
                transferRate = null,
                updatedAt = rows.maxOfOrNull { it.updatedAt },
            )
        }
        // Rows without a sortTime, or whose kind is not in calendarKinds, are skipped; a missing
        // title falls back to text such as "Cached movie".
        val calendar = entities.mapNotNull { entity ->
            val sortTime = entity.sortTime ?: return@mapNotNull null
            if (entity.ref.kind !in calendarKinds) return@mapNotNull null
            val label = labels[entity.ref.serviceId] ?: entity.ref.serviceId.value
            DashboardCalendarEntry(
                ref = entity.ref,
                serviceId = entity.ref.serviceId,
                serviceLabel = label,
                title = entity.payload.text("title") ?: "Cached ${entity.ref.kind.name.lowercase(Locale.ROOT)}",
                subtitle = entity.payload.text("subtitle"),
                sortTime = sortTime,
                downloadState = entity.coarseState.dashboardDownloadState(),
            )
        }.sortedBy { it.sortTime }
        // lastSuccessfulRefresh is the later of the newest entity update and the newest service
        // sync, or null when neither exists.
        return DashboardData(
            connectionState = health.map { it.state }.aggregateDashboardState(),
            services = health,
            queues = queues,
            calendarEntries = calendar,
            quickActions = emptyList(),
            lastSuccessfulRefresh = maxOfOrNull(
                entities.maxOfOrNull { it.updatedAt },
                services.mapNotNull { it.lastSyncAt }.maxOrNull(),
            ),
        )
    }

    /**
     * Services whose kind has no download family are left out. The entities here come from the
     * DOWNLOAD-scoped flow and are matched to each service by id.
     */
    private fun downloadClients(
        services: List<CachedPresentationService>,
        entities: List<EntitySnapshot>,
        freshness: Map<ServiceId, Instant?>,
        ready: Set<ServiceId>,
    ): List<DownloadClientSnapshot> = services.mapNotNull { service ->
        val family = service.kind.downloadFamily() ?: return@mapNotNull null
        val downloads = entities
            .filter { it.ref.serviceId == service.serviceId }
            .map { it.toDownloadEntry() }
        // transport is USENET for SABNZBD and NZBGET, and TORRENT for every other family.
        DownloadClientSnapshot(
            client = DownloadClientRef(
                serviceId = service.serviceId,
                label = service.label,
                family = family,
                transport = if (family in usenetFamilies) DownloadProtocol.USENET else DownloadProtocol.TORRENT,
            ),
            connection = if (service.serviceId in ready) {
                // Online only when the id is in the ready set; every other service gets this fixed
                // Offline message.
                ClientConnection.Online
            } else {
                ClientConnection.Offline("Network actions are temporarily unavailable while credentials become ready")
            },
            queue = downloads.filterNot { it.state in historyStates },
            history = downloads.filter { it.state in historyStates },
            capabilities = emptySet(),
            historyCapability = HistoryCapability.Unknown,
            lastUpdatedAt = freshness[service.serviceId] ?: service.lastSyncAt,
            isCached = downloads.isNotEmpty() || freshness.containsKey(service.serviceId),
        )
    }

    /**
     * Maps coarseState to a DownloadItemState and turns the stored fraction back into a count out
     * of 1000.
     */
    private fun EntitySnapshot.toDownloadEntry(): DownloadEntry {
        val state = coarseState.downloadState()
        // The cached progress fraction is stored as permille, clamped to 0..1000.
        val progress = payload.number("progress")
            ?.times(1000.0)
            ?.toLong()
            ?.coerceIn(0L, 1000L)
            ?: 0L
        // totalBytes is 1000 so progress reads as permille: a fraction of 0.456 becomes 456
        // because toLong truncates, and a missing value becomes 0.
        return DownloadEntry(
            ref = ref,
            title = payload.text("title") ?: "Cached download",
            state = state,
            progress = DownloadProgress(progress, totalBytes = 1000L),
            availableOperations = emptySet(),
        )
    }

    /**
     * Runs query once at start, then again after every invalidation of the listed tables.
     * mapLatest cancels a run still in progress when a newer invalidation arrives, so only the
     * latest result is emitted.
     */
    private fun <T> invalidatedBy(
        vararg tables: String,
        query: suspend () -> T,
    ): Flow<T> = database.invalidationTracker
        .createFlow(*tables, emitInitialState = true)
        .mapLatest { withContext(ioDispatcher) { query() } }
        .flowOn(ioDispatcher)

    companion object {
        // Caps every page and list query, and the size of the service selection in
        // observeEntities.
        const val MAX_INITIAL_ROWS: Int = 50
        // Kinds that can appear on the dashboard calendar.
        private val calendarKinds = setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE, ItemKind.ALBUM, ItemKind.BOOK)
        // States that move a download from queue to history.
        private val historyStates = setOf(DownloadItemState.COMPLETED, DownloadItemState.FAILED, DownloadItemState.WARNING)
        // Families reported with USENET transport.
        private val usenetFamilies = setOf(DownloadClientFamily.SABNZBD, DownloadClientFamily.NZBGET)
    }
}

/**
 * Rejects a negative failure count and normalizes the facet and freshness codes; instants are
 * stored as epoch milliseconds, and null stays null.
 */
private fun PresentationRefreshRecord.toEntity(): RefreshMetadataEntity {
  require(failureCount >= 0) { "Refresh failure count cannot be negative" }
  return RefreshMetadataEntity(
    serviceId = serviceId.value,
    configurationGeneration = configurationGeneration,
    facet = facet.checkedPublicCode("refresh facet"),
    lastSuccessAt = lastSuccessAt?.toEpochMilli(),
    lastAttemptAt = lastAttemptAt?.toEpochMilli(),
    failureCount = failureCount,
    retryAfter = retryAfter?.toEpochMilli(),
    freshnessCode = freshnessCode.checkedPublicCode("freshness code"),
  )
}

/**
 * Reads an epoch-millisecond column, turning SQL NULL into null rather than the zero getLong would
 * read.
 */
private fun Cursor.instantOrNull(index: Int): Instant? =
  if (isNull(index)) null else Instant.ofEpochMilli(getLong(index))

private fun Cursor.stringOrNull(index: Int): String? =
  if (isNull(index)) null else getString(index)

/**
 * Trims, requires a letter followed by up to 63 letters, digits or underscores, then uppercases;
 * for example " queued " becomes "QUEUED", while "2x" or "a-b" throws.
 */
private fun String.checkedPublicCode(field: String): String {
  val value = trim()
  require(Regex("[A-Za-z][A-Za-z0-9_]{0,63}").matches(value)) { "$field is not a reviewed presentation code" }
  return value.uppercase(Locale.ROOT).also(PresentationIngressPolicy::validateCode)
}

/**
 * Requires 1 to 512 characters, each a letter, digit, dot, underscore, colon or hyphen; for
 * example "movie:42" passes and "a b" throws.
 */
private fun String.requireSafePresentationIdentity(field: String) {
  require(length in 1..512 && matches(Regex("[A-Za-z0-9._:-]+"))) { "$field is invalid" }
}

/**
 * Returns null when the key is missing or holds another EntityValue type.
 */
private fun Map<String, EntityValue>.text(key: String): String? =
  (this[key] as? EntityValue.Text)?.value

private fun Map<String, EntityValue>.number(key: String): Double? =
  (this[key] as? EntityValue.Number)?.value

/**
 * Matching ignores case, and any code not listed, such as CREDENTIALS_PENDING, maps to ERROR.
 */
private fun String.dashboardState(): DashboardConnectionState =
  when (uppercase(Locale.ROOT)) {
    "HEALTHY", "ONLINE", "COMPATIBLE" -> DashboardConnectionState.ONLINE
    "OFFLINE", "UNREACHABLE" -> DashboardConnectionState.OFFLINE
    "MIGRATING", "CONFIGURED", "UNKNOWN" -> DashboardConnectionState.UNKNOWN
    "DEGRADED", "PARTIAL" -> DashboardConnectionState.PARTIAL
    else -> DashboardConnectionState.ERROR
  }

/**
 * Unlisted codes are shown lowercased with spaces, for example "RATE_LIMITED" gives "Cached
 * service state: rate limited".
 */
private fun String.dashboardDetail(): String =
  when (uppercase(Locale.ROOT)) {
    "HEALTHY", "COMPATIBLE", "ONLINE" -> "Last cached service state was healthy"
    "OFFLINE", "UNREACHABLE" -> "Service was offline at the last cached check"
    "CREDENTIAL_ACCESS", "CREDENTIALS_PENDING" ->
      "Credentials are not ready; cached data remains available"
    "CONFIGURATION_REPAIR_REQUIRED", "INVALID_ENDPOINT" ->
      "Configuration needs repair; cached data remains available"
    else -> "Cached service state: ${lowercase(Locale.ROOT).replace('_', ' ')}"
  }

/**
 * Checks run in order, so [ONLINE, OFFLINE] gives PARTIAL and [OFFLINE, ERROR] gives OFFLINE; a
 * list holding only UNKNOWN gives UNKNOWN.
 */
private fun List<DashboardConnectionState>.aggregateDashboardState(): DashboardConnectionState =
  when {
    isEmpty() -> DashboardConnectionState.UNKNOWN
    all { it == DashboardConnectionState.ONLINE } -> DashboardConnectionState.ONLINE
    any { it == DashboardConnectionState.ONLINE || it == DashboardConnectionState.PARTIAL } ->
      DashboardConnectionState.PARTIAL
    any { it == DashboardConnectionState.OFFLINE } -> DashboardConnectionState.OFFLINE
    any { it == DashboardConnectionState.ERROR } -> DashboardConnectionState.ERROR
    else -> DashboardConnectionState.UNKNOWN
  }


/**
 * States are lowercased first, so codes stored in uppercase still match.
 */
private fun String.dashboardDownloadState(): DashboardDownloadState =
  when (lowercase(Locale.ROOT)) {
    "queued", "paused", "stopped" -> DashboardDownloadState.QUEUED
    "downloading", "verifying", "extracting", "seeding" -> DashboardDownloadState.DOWNLOADING
    "available", "imported", "downloaded", "completed" -> DashboardDownloadState.AVAILABLE
    "warning", "failed", "rejected" -> DashboardDownloadState.FAILED
    else -> DashboardDownloadState.UNKNOWN
  }

/**
 * Accepts more synonyms than dashboardDownloadState; for example "unpacking" is EXTRACTING here
 * but UNKNOWN on the dashboard.
 */
private fun String.downloadState(): DownloadItemState =
  when (lowercase(Locale.ROOT)) {
    "queued" -> DownloadItemState.QUEUED
    "downloading" -> DownloadItemState.DOWNLOADING
    "paused", "stopped" -> DownloadItemState.PAUSED
    "verifying", "checking" -> DownloadItemState.VERIFYING
    "extracting", "unpacking" -> DownloadItemState.EXTRACTING
    "seeding", "uploading" -> DownloadItemState.SEEDING
    "completed", "downloaded", "imported", "available" -> DownloadItemState.COMPLETED
    "failed", "error", "rejected" -> DownloadItemState.FAILED
    "warning" -> DownloadItemState.WARNING
    else -> DownloadItemState.UNKNOWN
  }

/**
 * Returns null for kinds that are not download clients, which drops them from downloadClients.
 */
private fun ServiceKind.downloadFamily(): DownloadClientFamily? = when (this) {
  ServiceKind.SABNZBD -> DownloadClientFamily.SABNZBD
  ServiceKind.NZBGET -> DownloadClientFamily.NZBGET
  ServiceKind.QBITTORRENT -> DownloadClientFamily.QBITTORRENT
  ServiceKind.TRANSMISSION -> DownloadClientFamily.TRANSMISSION
  ServiceKind.DELUGE -> DownloadClientFamily.DELUGE
  ServiceKind.UTORRENT -> DownloadClientFamily.UTORRENT
  ServiceKind.RTORRENT -> DownloadClientFamily.RTORRENT
  else -> null
}

/**
 * Returns the later instant, the single non-null one, or null when both are null.
 */
private fun maxOfOrNull(left: Instant?, right: Instant?): Instant? =
  listOfNotNull(left, right).maxOrNull()
