/*
 * Runs maintenance on the encrypted cache held in the app's SQLite database. It reads each cached
 * row from the entity, non-server timeline, local action, search and artwork tables into one list
 * of records that carry their size and timestamps, asks EncryptedCacheEvictionPlanner which keys
 * to drop, and deletes those rows in one write transaction. Each record carries its own delete
 * closure, so the plan works on keys while each deletion targets its exact row. When entity rows
 * go, the matching foreground refresh state rows go in the same transaction. One mutex serialises
 * apply and clear.
 */
package dev.calvelor.nzb720.core.storage

import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.settings.CacheMaintenanceController
import dev.calvelor.nzb720.features.settings.CacheMaintenanceResult
import dev.calvelor.nzb720.features.settings.CacheSettings
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Adapts SQLite's encrypted row-level cache metadata to the feature maintenance port.
 * Policy decisions stay in [EncryptedCacheEvictionPlanner].
 */
class SqliteEncryptedCacheMaintenance(
    private val database: Nzb720Database,
    private val now: () -> Instant = { Instant.now() },
) : CacheMaintenanceController {
    // Held across the whole read, plan and delete sequence, so a concurrent apply or clear cannot
    // change the rows between the read and the write.
    private val mutex = Mutex()

    // The port only needs the outcome, so the invalidated facets are dropped here.
    override suspend fun apply(settings: CacheSettings): CacheMaintenanceResult = applyDetailed(settings).result

    internal suspend fun applyDetailed(
        settings: CacheSettings,
        beforeEntityDelete: () -> Unit = {},
    ): CacheMaintenanceExecution = mutex.withLock {
        try {
            val records = records()
            // Megabytes become bytes in Long arithmetic, e.g. 256 gives 268435456. Converting to
            // Long first avoids Int overflow from 2048 MB up.
            val plan = EncryptedCacheEvictionPlanner.plan(
                records = records.map { it.metadata },
                now = now(),
                maxAge = Duration.ofDays(settings.maxAgeDays.toLong()),
                maxBytes = settings.maxSizeMegabytes.toLong() * 1024L * 1024L,
            )
            // Maps the planner's keys back to records that carry delete closures. A planned key
            // that matches no record is ignored.
            val recordsToDelete = records.filter { it.metadata.key in plan.keysToDelete }
            val invalidatedFacets = invalidatedFacets(recordsToDelete)
            // The hook runs before any row is deleted, and only when at least one facet will be
            // invalidated.
            if (invalidatedFacets.isNotEmpty()) beforeEntityDelete()
            delete(recordsToDelete, invalidatedFacets)
            CacheMaintenanceExecution(
                result = if (plan.keysToDelete.isEmpty()) {
                    // The choice rests on the planner's key set, not on how many rows the deletes
                    // removed.
                    CacheMaintenanceResult.NothingToClear
                } else {
                    CacheMaintenanceResult.Complete(plan.reclaimedBytes)
                },
                invalidatedFacets = invalidatedFacets,
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of reporting Failed.
            throw cancellation
        } catch (_: Throwable) {
            // Any other error, including an aborted transaction, yields Failed with an empty map,
            // so callers treat no facet as invalidated.
            CacheMaintenanceExecution(
                CacheMaintenanceResult.Failed("Encrypted cache maintenance could not be completed"),
                emptyMap(),
            )
        }
    }

    override suspend fun clear(): CacheMaintenanceResult = clearDetailed().result

    internal suspend fun clearDetailed(
        beforeEntityDelete: () -> Unit = {},
    ): CacheMaintenanceExecution = mutex.withLock {
        try {
            val records = records()
            // Freshness is cleared for facets of cached entities plus every stored refresh row for
            // a cache data facet, so services with no cached entities also lose their refresh
            // state.
            val clearedFacets = mergeInvalidations(invalidatedFacets(records), storedFreshnessFacets())
            if (clearedFacets.isNotEmpty()) beforeEntityDelete()
            // All tables are emptied in one transaction. Timeline events with SERVER_HISTORY
            // provenance are kept, and records() never counts them either.
            database.writableDatabase.transaction { sql ->
                sql.delete("search_token", null, null)
                sql.delete("search_cache", null, null)
                sql.delete("artwork_cache", null, null)
                sql.delete("local_action", null, null)
                sql.delete("timeline_event", "provenance != ?", arrayOf("SERVER_HISTORY"))
                sql.delete("entity", null, null)
                sql.invalidateFreshness(clearedFacets)
            }
            CacheMaintenanceExecution(
                result = if (records.isEmpty()) {
                    CacheMaintenanceResult.NothingToClear
                } else {
                    // The reported size is summed from records read before the transaction, e.g.
                    // two entities of 300 and 200 bytes plus one artwork of 1000 bytes gives 1500.
                    CacheMaintenanceResult.Complete(records.sumOf { it.metadata.encryptedBytes })
                },
                invalidatedFacets = clearedFacets,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            CacheMaintenanceExecution(
                CacheMaintenanceResult.Failed("Encrypted cache data could not be cleared"),
                emptyMap(),
            )
        }
    }

    // Every key starts with a per-table tag, so ids from different tables cannot collide inside
    // the planner.
    private fun records(): List<StoredCacheRecord> {
        val records = mutableListOf<StoredCacheRecord>()
        // A null etag counts as zero bytes.
        database.readableDatabase.rawQuery(
            "SELECT id, service_id, kind, updated_at, length(state_enc) + coalesce(length(etag_enc), 0) AS bytes FROM entity",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val serviceId = cursor.getString(1)
                val kind = cursor.getString(2)
                // ItemKind.valueOf throws on an unknown kind string, which turns the whole call
                // into Failed.
                records += stored(
                    key = "entity:$id",
                    retainedAtMillis = cursor.getLong(3),
                    bytes = cursor.getLong(4),
                    entityTarget = EntityCacheTarget(
                        serviceId = ServiceId(serviceId),
                        kind = ItemKind.valueOf(kind),
                    ),
                ) { it.delete("entity", "id = ?", arrayOf(id.toString())) }
            }
        }
        // Server history rows are never read here, so they are never planned for deletion.
        database.readableDatabase.rawQuery(
            "SELECT id, received_at, coalesce(length(download_id_enc), 0) + length(summary_enc) + length(details_enc) AS bytes FROM timeline_event WHERE provenance != ?",
            arrayOf("SERVER_HISTORY"),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                records += stored("timeline:$id", cursor.getLong(1), cursor.getLong(2)) {
                    it.delete("timeline_event", "id = ?", arrayOf(id.toString()))
                }
            }
        }
        database.readableDatabase.rawQuery(
            "SELECT id, requested_at, coalesce(length(command_id_enc), 0) + length(details_enc) AS bytes FROM local_action",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Local action ids are text, so the delete binds them as given.
                val id = cursor.getString(0)
                records += stored("action:$id", cursor.getLong(1), cursor.getLong(2)) {
                    it.delete("local_action", "id = ?", arrayOf(id))
                }
            }
        }
        database.readableDatabase.rawQuery(
            "SELECT source, hex(key_hmac), expires_at, length(result_enc) AS bytes FROM search_cache",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val source = cursor.getString(0)
                val keyHmac = cursor.getString(1)
                val expiresAt = cursor.getLong(2)
                // The length prefix keeps keys unambiguous when a source contains colons, e.g.
                // source "x:y" with hmac "AB" gives "search:3:x:y:AB". The retention time is the
                // expiry time, so age is measured from expiry.
                records += stored(
                    key = "search:${source.length}:$source:$keyHmac",
                    retainedAtMillis = expiresAt,
                    bytes = cursor.getLong(3),
                    expiresAtMillis = expiresAt,
                ) { it.delete("search_cache", "source = ? AND hex(key_hmac) = ?", arrayOf(source, keyHmac)) }
            }
        }
        database.readableDatabase.rawQuery(
            "SELECT hex(key_hmac), retained_at, expires_at, length(metadata_enc) + length(body_enc) AS bytes FROM artwork_cache",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The hex text of the blob serves as both the key and the delete predicate, so the
                // delete matches the row that was read.
                val keyHmac = cursor.getString(0)
                // A null expires_at means the artwork has no expiry.
                val expiresAt = if (cursor.isNull(2)) null else cursor.getLong(2)
                records += stored(
                    key = "artwork:$keyHmac",
                    retainedAtMillis = cursor.getLong(1),
                    bytes = cursor.getLong(3),
                    expiresAtMillis = expiresAt,
                ) { it.delete("artwork_cache", "hex(key_hmac) = ?", arrayOf(keyHmac)) }
            }
        }
        return records
    }

    // Negative byte counts are clamped to zero so they cannot reduce the planner's totals.
    private fun stored(
        key: String,
        retainedAtMillis: Long,
        bytes: Long,
        expiresAtMillis: Long? = null,
        entityTarget: EntityCacheTarget? = null,
        delete: (SQLiteDatabase) -> Int,
    ): StoredCacheRecord = StoredCacheRecord(
        metadata = EncryptedCacheRecord(
            key = key,
            retainedAt = Instant.ofEpochMilli(retainedAtMillis),
            encryptedBytes = bytes.coerceAtLeast(0L),
            expiresAt = expiresAtMillis?.let(Instant::ofEpochMilli),
        ),
        entityTarget = entityTarget,
        delete = delete,
    )

    private fun delete(
        records: List<StoredCacheRecord>,
        invalidatedFacets: Map<ServiceId, Set<String>>,
    ) {
        // Skips opening a write transaction when there is nothing to delete or invalidate.
        if (records.isEmpty() && invalidatedFacets.isEmpty()) return
        // Row deletes and freshness invalidation commit or roll back together.
        database.writableDatabase.transaction { sql ->
            records.forEach { it.delete(sql) }
            sql.invalidateFreshness(invalidatedFacets)
        }
    }

    private fun storedFreshnessFacets(): Map<ServiceId, Set<String>> {
        // One placeholder is bound per facet. Sorting only fixes the argument order, because IN
        // does not depend on order.
        val placeholders = CACHE_DATA_FACETS.joinToString(",") { "?" }
        val result = mutableMapOf<ServiceId, MutableSet<String>>()
        database.readableDatabase.rawQuery(
            "SELECT service_id, facet FROM foreground_refresh_state WHERE facet IN ($placeholders)",
            CACHE_DATA_FACETS.sorted().toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val serviceId = ServiceId(cursor.getString(0))
                result.getOrPut(serviceId) { linkedSetOf() }.add(cursor.getString(1))
            }
        }
        return result.mapValues { (_, facets) -> facets.toSet() }
    }

    private fun SQLiteDatabase.invalidateFreshness(invalidatedFacets: Map<ServiceId, Set<String>>) {
        // Sets with no facets issue no statement. Otherwise one delete per service removes its
        // listed facets.
        invalidatedFacets.forEach { (serviceId, facets) ->
            if (facets.isNotEmpty()) {
                delete(
                    "foreground_refresh_state",
                    "service_id = ? AND facet IN (${facets.joinToString(",") { "?" }})",
                    arrayOf(serviceId.value) + facets.sorted().toTypedArray(),
                )
            }
        }
    }

    // Groups entity targets by service and expands each kind through cacheFacetsFor into an
    // ordered set. For example, two entities of the same kind for one service yield that kind's
    // facets once. Non-entity records have no target and are skipped.
    private fun invalidatedFacets(records: Collection<StoredCacheRecord>): Map<ServiceId, Set<String>> =
        records.mapNotNull(StoredCacheRecord::entityTarget)
            .groupBy(EntityCacheTarget::serviceId) { target -> target.kind }
            .mapValues { (_, kinds) -> kinds.flatMapTo(linkedSetOf(), ::cacheFacetsFor) }

    // The delete closure returns the affected row count, which callers ignore.
    private data class StoredCacheRecord(
        val metadata: EncryptedCacheRecord,
        val entityTarget: EntityCacheTarget?,
        val delete: (SQLiteDatabase) -> Int,
    )

    private data class EntityCacheTarget(
        val serviceId: ServiceId,
        val kind: ItemKind,
    )

    private companion object {
        /**
         * The union of facets over all ItemKind values, which limits the refresh rows that clear
         * looks for.
         */
        val CACHE_DATA_FACETS = ItemKind.entries.flatMapTo(linkedSetOf(), ::cacheFacetsFor)
    }
}
