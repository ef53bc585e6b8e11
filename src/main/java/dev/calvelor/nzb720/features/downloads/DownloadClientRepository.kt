package dev.calvelor.nzb720.features.downloads

import kotlinx.coroutines.flow.Flow

/**
 * The UI-facing boundary for the download clients.
 */
interface DownloadClientRepository {
    /** Snapshots of the download clients. */
    fun observeClients(): Flow<List<DownloadClientSnapshot>>

    /**
     * Refreshes one client.
     */
    suspend fun refresh(client: DownloadClientRef): Result<DownloadRefreshResult>
}
