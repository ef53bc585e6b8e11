/*
 * Serves download-client snapshots straight from the Room presentation cache and forwards refresh
 * requests to an optional refresh operation. The cache is handed the flow of service ids whose
 * operations are ready; by default that flow emits a single empty set.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadRefreshResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class PresentationDownloadClientRepository(
    private val cache: RoomPresentationCacheStore,
    private val operationReadyServiceIds: Flow<Set<ServiceId>> = flowOf(emptySet()),
    private val refreshOperation: DownloadRefreshOperation? = null,
) : DownloadClientRepository {

    override fun observeClients(): Flow<List<DownloadClientSnapshot>> {
        return cache.observeDownloadClients(operationReadyServiceIds)
    }

    /**
     * When refreshOperation is null, the result comes from unavailable with a fixed code and a
     * message saying cached queue and history stay readable; otherwise the operation's result is
     * returned unchanged.
     */
    override suspend fun refresh(client: DownloadClientRef): Result<DownloadRefreshResult> =
        refreshOperation?.refresh(client) ?: unavailable(
            "ACTIVITY_CREDENTIALS_NOT_READY",
            "Activity refresh is temporarily unavailable while credentials become ready; cached queue and history remain available.",
        )
}
