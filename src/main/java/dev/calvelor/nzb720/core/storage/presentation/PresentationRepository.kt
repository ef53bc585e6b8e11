/*
 * Exposes read-only Flows of configured services and of bounded pages of entity and timeline
 * snapshots, passing each query straight to one of the two DAOs. Both page methods reject a limit
 * outside 1..MAX_INITIAL_ROWS with IllegalArgumentException before any DAO call.
 */
package dev.calvelor.nzb720.core.storage.presentation

import kotlinx.coroutines.flow.Flow

class PresentationRepository(
    private val configuration: PresentationConfigurationDao,
    private val snapshots: PresentationSnapshotDao,
) {
    fun services(): Flow<List<ServicePublicEntity>> = configuration.observeServices()

    fun entityPage(
        serviceId: String,
        generation: String,
        kind: String,
        limit: Int = MAX_INITIAL_ROWS,
    ): Flow<List<EntitySnapshotEntity>> {
        // The default limit equals the maximum, so callers get up to 50 rows unless they ask for
        // fewer, and a limit of 0 or 51 throws.
        require(limit in 1..MAX_INITIAL_ROWS) {
            "Presentation page size must be between 1 and $MAX_INITIAL_ROWS"
        }
        return snapshots.observeEntityPage(
            serviceId = serviceId,
            generation = generation,
            kind = kind,
            limit = limit,
        )
    }

    fun timelinePage(
        serviceId: String,
        generation: String,
        limit: Int = MAX_INITIAL_ROWS,
    ): Flow<List<TimelineSnapshotEntity>> {
        require(limit in 1..MAX_INITIAL_ROWS) {
            "Presentation page size must be between 1 and $MAX_INITIAL_ROWS"
        }
        return snapshots.observeTimelinePage(
            serviceId = serviceId,
            generation = generation,
            limit = limit,
        )
    }

    companion object {
        const val MAX_INITIAL_ROWS: Int = 50
    }
}
