/*
 * Keeps refresh bookkeeping for each service, configuration generation and facet in the
 * refresh_metadata table, using raw SQL through the Room database's open helper. A success resets
 * the failure count and clears the retry time. A failure first reads the existing row so that its
 * last success time survives the rewrite. invalidate removes chosen facets, and sweep removes
 * every generation that no longer matches the current configuration.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase

import java.time.Instant

class RoomForegroundRefreshStateStore(
    private val database: PresentationDatabase,
) : ForegroundRefreshStateStore {

    /**
     * Returns null when no row matches the service, generation and facet triple.
     */
    override fun read(serviceId: ServiceId, generation: String, facet: String): ForegroundFacetState? =
        database.openHelper.readableDatabase.query(
            "SELECT lastSuccessAt,lastAttemptAt,failureCount,retryAfter FROM refresh_metadata WHERE serviceId = ? AND configurationGeneration = ? AND facet = ? LIMIT 1",
            arrayOf(serviceId.value, generation, facet),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else ForegroundFacetState(
                lastSuccessAt = cursor.instantOrNull(0),
                lastAttemptAt = cursor.instantOrNull(1),
                failureCount = cursor.getInt(2),
                retryAfter = cursor.instantOrNull(3),
            )
        }

    override fun recordSuccess(serviceId: ServiceId, generation: String, facet: String, at: Instant) {
        // The success time is also the attempt time, and the row is marked CACHED with zero
        // failures and no retry time.
        upsert(serviceId, generation, facet, at, at, 0, null, "CACHED")
    }

    override fun recordFailure(
        serviceId: ServiceId,
        generation: String,
        facet: String,
        at: Instant,
        failures: Int,
        retryAfter: Instant?,
    ) {
        // The upsert rewrites every column, so the earlier lastSuccessAt must be read and passed
        // on; with no earlier row it stays null. The failures count is stored as given and is not
        // incremented here.
        val previous = read(serviceId, generation, facet)
        upsert(serviceId, generation, facet, previous?.lastSuccessAt, at, failures, retryAfter, "BACKED_OFF")
    }

    override fun invalidate(serviceId: ServiceId, generation: String, facets: Set<String>) {
        // An empty set has nothing to delete, so the method returns before building an IN list
        // with no placeholders.
        if (facets.isEmpty()) return
        // Builds one placeholder per facet, so {"a","b"} becomes "?,?"; sorting only fixes the
        // order in which the facets are bound.
        val placeholders = facets.joinToString(",") { "?" }
        database.openHelper.writableDatabase.execSQL(
            "DELETE FROM refresh_metadata WHERE serviceId = ? AND configurationGeneration = ? AND facet IN ($placeholders)",
            arrayOf(serviceId.value, generation, *facets.sorted().toTypedArray()),
        )
    }

    override fun sweep(current: Map<ServiceId, String>) {
        // Stale pairs are collected before any delete runs, so nothing is written while the cursor
        // is open.
        val stale = buildList {
            database.openHelper.readableDatabase.query(
                "SELECT DISTINCT serviceId,configurationGeneration FROM refresh_metadata",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val service = ServiceId(cursor.getString(0))
                    val generation = cursor.getString(1)
                    // A service missing from current looks up null, which never equals a stored
                    // generation, so all of its rows count as stale.
                    if (current[service] != generation) add(service.value to generation)
                }
            }
        }
        stale.forEach { (service, generation) ->
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM refresh_metadata WHERE serviceId = ? AND configurationGeneration = ?",
                arrayOf(service, generation),
            )
        }
    }

    /**
     * Instants are written as epoch milliseconds, and null values are bound as SQL NULL.
     */
    private fun upsert(
        serviceId: ServiceId,
        generation: String,
        facet: String,
        success: Instant?,
        attempt: Instant?,
        failures: Int,
        retryAfter: Instant?,
        freshnessCode: String,
    ) {
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO refresh_metadata(
                serviceId,configurationGeneration,facet,lastSuccessAt,lastAttemptAt,failureCount,retryAfter,freshnessCode
            ) VALUES(?,?,?,?,?,?,?,?)
            """.trimIndent(),
            arrayOf(
                serviceId.value,
                generation,
                facet,
                success?.toEpochMilli(),
                attempt?.toEpochMilli(),
                failures,
                retryAfter?.toEpochMilli(),
                freshnessCode,
            ),
        )
    }
}
