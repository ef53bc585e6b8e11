/*
 * Sends a torrent release to a client through the torrent coordinator registered for the source,
 * refreshes the target on success and reports the result in the search state. It follows the
 * direct path, but takes the target from the event rather than from the receipt.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent

import kotlin.collections.listOfNotNull

internal suspend fun AppGraph.sendTorrentDispatch(
    serviceId: ServiceId,
    event: IndexerUiEvent,
    onDispatched: (ServiceId, List<String>) -> Unit,
    state: MutableState<IndexerSearchUiState>
) {
    val coordinator = registry.torrentReleaseDispatchCoordinator(serviceId)
    // A missing coordinator ends the send here with a fixed message, before the event is cast.
    if (coordinator == null) {
        state.value = state.value.copy(
            isSending = false,
            sendMessage = "Torrent dispatch is unavailable for this source."
        )
        return
    }
    // Callers are expected to pass a SendTorrent event; its category is handed to the coordinator.
    val dispatch = event as IndexerUiEvent.SendTorrent
    coordinator.send(
        dispatch.release,
        dispatch.targetServiceId,
        dispatch.category
    ).onSuccess { receipt ->
        repositories.refresh(dispatch.targetServiceId, SyncScope.Full)
        // The receipt is at most one value, so listOfNotNull turns "abc" into ["abc"] and a null
        // receipt into an empty list, giving onDispatched a list as on the direct path.
        onDispatched(
            dispatch.targetServiceId,
            listOfNotNull(receipt)
        )
        // isSending is cleared on success and failure alike.
        state.value = state.value.copy(
            isSending = false,
            sendMessage = "Torrent accepted by ${dispatch.targetServiceId.value}."
        )
    }.onFailure { error ->
        state.value = state.value.copy(
            isSending = false,
            sendMessage = error.message ?: "The torrent client rejected this release."
        )
    }
}
