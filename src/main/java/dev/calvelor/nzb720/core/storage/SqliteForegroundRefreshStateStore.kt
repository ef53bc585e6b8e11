/*
 * Keeps per-facet refresh bookkeeping in the foreground_refresh_state table, keyed by service,
 * configuration generation and facet. Success and failure both write through upsert, which
 * replaces the whole row. For that reason recordFailure first reads the row to carry the last
 * success time forward. invalidate drops chosen facets, and sweep drops rows from generations that
 * are no longer current. Times are stored as epoch milliseconds and read back through
 * instantOrNull.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

internal class SqliteForegroundRefreshStateStore(
    private val database: Nzb720Database,
) : ForegroundRefreshStateStore {
    override fun read(
        serviceId: ServiceId,
        generation: String,
        facet: String,
    ): ForegroundFacetState? {
        val db = database.readableDatabase
        val cursor = db.query(
            "foreground_refresh_state",
            arrayOf("last_success_at", "last_attempt_at", "failure_count", "retry_after"),
            "service_id = ? AND configuration_generation = ? AND facet = ?",
            arrayOf(serviceId.value, generation, facet),
            null,
            null,
            null,
        )
        cursor.use {
            // With no matching row the result is null. Otherwise the first row is read, with
            // column indexes following the projection order.
            if (!it.moveToFirst()) return null
            return ForegroundFacetState(
                lastSuccessAt = it.instantOrNull(0),
                lastAttemptAt = it.instantOrNull(1),
                failureCount = it.getInt(2),
                retryAfter = it.instantOrNull(3),
            )
        }
    }

    /**
     * A success sets both times to at, resets the failure count to 0 and clears retryAfter.
     */
    override fun recordSuccess(
        serviceId: ServiceId,
        generation: String,
        facet: String,
        at: Instant,
    ) = upsert(serviceId, generation, facet, lastSuccessAt = at, lastAttemptAt = at, 0, null)

    override fun recordFailure(
        serviceId: ServiceId,
        generation: String,
        facet: String,
        at: Instant,
        failures: Int,
        retryAfter: Instant?,
    ) {
        // The stored row is read so its lastSuccessAt survives the full-row replace in upsert. The
        // failures value is stored as given, with no increment here.
        val previous = read(serviceId, generation, facet)
        upsert(
            serviceId,
            generation,
            facet,
            previous?.lastSuccessAt,
            lastAttemptAt = at,
            failureCount = failures,
            retryAfter = retryAfter,
        )
    }

    override fun invalidate(serviceId: ServiceId, generation: String, facets: Set<String>) {
        // An empty set returns early, because it would otherwise produce an empty "IN ()" list.
        if (facets.isEmpty()) return
        val placeholders = facets.joinToString(",") { "?" }
        database.writableDatabase.delete(
            "foreground_refresh_state",
            "service_id = ? AND configuration_generation = ? AND facet IN ($placeholders)",
            (listOf(serviceId.value, generation) + facets.sorted()).toTypedArray(),
        )
    }

    /** Deletes every row whose generation is not the current one for its service, including services absent from [current]. */
    override fun sweep(current: Map<ServiceId, String>) {
        val db = database.writableDatabase
        db.query(
            "foreground_refresh_state",
            arrayOf("service_id", "configuration_generation"),
            null,
            null,
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val serviceId = cursor.getString(0)
                val generation = cursor.getString(1)
                // A service missing from current never equals the stored string, so its rows are
                // deleted too.
                if (current[ServiceId(serviceId)] != generation) {
                    // The delete removes every row with this service and generation pair, not only
                    // the current cursor row.
                    db.delete(
                        "foreground_refresh_state",
                        "service_id = ? AND configuration_generation = ?",
                        arrayOf(serviceId, generation),
                    )
                }
            }
        }
    }

    private fun upsert(
        serviceId: ServiceId,
        generation: String,
        facet: String,
        lastSuccessAt: Instant?,
        lastAttemptAt: Instant?,
        failureCount: Int,
        retryAfter: Instant?,
    ) {
        // With CONFLICT_REPLACE, a conflicting existing row is deleted and this one inserted, so
        // any column not passed here is lost.
        database.writableDatabase.insertWithOnConflict(
            "foreground_refresh_state",
            null,
            ContentValues().apply {
                put("service_id", serviceId.value)
                put("configuration_generation", generation)
                put("facet", facet)
                // A null time is written as SQL NULL, which instantOrNull reads back as null.
                if (lastSuccessAt == null) putNull("last_success_at") else put(
                    "last_success_at",
                    lastSuccessAt.toEpochMilli(),
                )
                if (lastAttemptAt == null) putNull("last_attempt_at") else put(
                    "last_attempt_at",
                    lastAttemptAt.toEpochMilli(),
                )
                put("failure_count", failureCount)
                if (retryAfter == null) putNull("retry_after") else put(
                    "retry_after",
                    retryAfter.toEpochMilli(),
                )
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }
}
