/*
 * Reads library entities for the given services and sync scope straight from the Room presentation
 * cache, and forwards refreshes to an optional refresh operation.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import kotlinx.coroutines.flow.Flow

class PresentationLibraryRepository(
    private val cache: RoomPresentationCacheStore,
    private val refreshOperation: LibraryRefreshOperation? = null,
) : LibraryRepository {

    override fun observe(serviceIds: Set<ServiceId>, scope: SyncScope): Flow<List<EntitySnapshot>> {
        return cache.observeEntities(serviceIds, scope)
    }

    /**
     * The operation receives the raw serviceId.value, not the ServiceId; when no operation was
     * supplied, the result comes from unavailable with a library-specific code.
     */
    override suspend fun refresh(serviceId: ServiceId, scope: SyncScope): Result<Unit> =
        refreshOperation?.refresh(serviceId.value, scope) ?: unavailable(
            "LIBRARY_CREDENTIALS_NOT_READY",
            "Library refresh is temporarily unavailable while credentials become ready; cached Library content remains available.",
        )
}
