package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId

/**
 * What the activity tab shows: every client's snapshot, the selected client with its lane (kept
 * per client in [clientLanes]), the item open in detail and the multi-selection, and the one
 * pending dialog, undo or message of the last mutation.
 */
data class DownloadsUiState(
    val clients: List<DownloadClientSnapshot> = emptyList(),
    val selectedClientId: ServiceId? = null,
    val lane: DownloadLane = DownloadLane.HISTORY,
    val clientLanes: Map<ServiceId, DownloadLane> = emptyMap(),
    val selectedItem: ItemRef? = null,
    val selectedItems: Set<ItemRef> = emptySet(),
    val isRefreshing: Boolean = false,
    val refreshError: String? = null,
    val partialRefresh: Boolean = false,
    val isMutating: Boolean = false,
    val inputRequest: MutationInputRequest? = null,
    val confirmation: MutationConfirmation? = null,
    val undo: UndoMutation? = null,
    val errorMessage: String? = null,
    val message: String? = null,
) {
    val selectedClient: DownloadClientSnapshot?
        get() = clients.firstOrNull { it.client.serviceId == selectedClientId }
}

/**
 * A client that has no history opens on its queue; every other one opens on its history.
 */
internal fun defaultDownloadLane(capability: HistoryCapability): DownloadLane =
    if (capability is HistoryCapability.Unavailable) DownloadLane.QUEUE else DownloadLane.HISTORY
