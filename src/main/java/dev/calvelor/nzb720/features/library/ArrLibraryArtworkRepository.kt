package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ArrLibraryArtworkRepository {
    val artworkEpoch: StateFlow<Long>
    /**
     * Returns null when no artwork bytes are available for the candidates.
     */
    suspend fun loadArtwork(serviceId: ServiceId, candidates: ArtworkCandidates): ByteArray?
    suspend fun loadArtwork(
        serviceId: ServiceId,
        candidates: ArtworkCandidates,
        remoteItemId: RemoteId,
    ): ByteArray? = loadArtwork(serviceId, candidates)

    fun retryArtwork()

    /** Whether the device can reach the network now; the library retries failed artwork when it returns. */
    fun observeArtworkConnectivity(): Flow<Boolean?>
}
