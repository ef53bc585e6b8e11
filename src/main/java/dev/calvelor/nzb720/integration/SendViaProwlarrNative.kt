/*
 * Triggers Prowlarr's native send for a release, identified by its cacheKey, and records a fixed
 * success or failure message in the search state.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent
import dev.calvelor.nzb720.service.indexer.IndexerReleaseAdapter
import dev.calvelor.nzb720.service.indexer.ProwlarrReleaseAdapter

internal suspend fun sendViaProwlarrNative(
    adapter: IndexerReleaseAdapter,
    event: IndexerUiEvent,
    state: MutableState<IndexerSearchUiState>
) {
    runCatching {
        // A non-Prowlarr adapter makes requireNotNull throw and a wrong event type fails its cast;
        // runCatching routes both, like a rejected send, into the failure branch.
        val prowlarr = requireNotNull(adapter as? ProwlarrReleaseAdapter)
        prowlarr.sendViaProwlarr((event as IndexerUiEvent.SendViaProwlarr).release.cacheKey)
    }.onSuccess {
        state.value = state.value.copy(
            isSending = false,
            sendMessage = "Prowlarr accepted the native send."
        )
    }.onFailure {
        // The error itself is dropped; every failure gets the same advice to search again.
        state.value = state.value.copy(
            isSending = false,
            sendMessage = "The release is stale or Prowlarr rejected the native send. Search again."
        )
    }
}
