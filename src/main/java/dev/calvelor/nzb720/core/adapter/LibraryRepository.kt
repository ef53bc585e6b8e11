/*
 * Splits reading from fetching: observe streams the cache, and refresh updates it and reports
 * failure as a Result.
 */
package dev.calvelor.nzb720.core.adapter

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import kotlinx.coroutines.flow.Flow

/** Cached library entities of a set of services, and their refresh from the services. */
interface LibraryRepository {
    fun observe(serviceIds: Set<ServiceId>, scope: SyncScope): Flow<List<EntitySnapshot>>

    /**
     * Refreshes one service at a time.
     */
    suspend fun refresh(serviceId: ServiceId, scope: SyncScope): Result<Unit>
}
