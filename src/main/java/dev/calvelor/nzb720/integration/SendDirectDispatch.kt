/*
 * Hands an indexer release to a downloader through the direct-dispatch coordinator registered for
 * the source service, then writes the outcome into the search screen's state. Every path,
 * including a missing coordinator, clears isSending and sets a user-facing sendMessage.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent

internal suspend fun AppGraph.sendDirectDispatch(
    serviceId: ServiceId,
    event: IndexerUiEvent,
    onDispatched: (ServiceId, List<String>) -> Unit,
    state: MutableState<IndexerSearchUiState>
) {
    val coordinator = registry.releaseDispatchCoordinator(serviceId)
    // With no coordinator for this source, the send ends early with a fixed message, and the event
    // is never inspected.
    if (coordinator == null) {
        state.value = state.value.copy(
            isSending = false,
            sendMessage = "Direct dispatch is unavailable for this source."
        )
        return
    }
    // Callers are expected to route only SendDirect events here; the event's release, target and
    // options feed the coordinator.
    val dispatch = event as IndexerUiEvent.SendDirect
    coordinator.send(dispatch.release, dispatch.targetServiceId, dispatch.options)
        .onSuccess { receipt ->
            repositories.refresh(receipt.targetServiceId, SyncScope.Full)
            // The target's data is refreshed first; then onDispatched gets the target and queue
            // ids from the receipt, and only after that is the message shown.
            onDispatched(receipt.targetServiceId, receipt.queueIds)
            state.value = state.value.copy(
                isSending = false,
                sendMessage = "NZB accepted by ${receipt.targetServiceId.value}."
            )
        }
        .onFailure { error ->
            state.value = state.value.copy(
                isSending = false,
                sendMessage = error.message ?: "The downloader did not accept this NZB."
            )
        }
}
