/*
 * Merges each emitted list of client snapshots into the view model's UI state. It keeps the
 * selected client, the lane and the item selections consistent with the new data. After the update
 * it saves navigation state and bumps snapshotRevision, which awaitRevisionAfter waits on. Only
 * then does it resolve any pending queue target.
 */
package dev.calvelor.nzb720.features.downloads

import kotlinx.coroutines.flow.FlowCollector

private class ClientSnapshotCollector(
    private val viewModel: DownloadsViewModel
) : FlowCollector<List<DownloadClientSnapshot>> {
    override suspend fun emit(clients: List<DownloadClientSnapshot>) {
        val current = viewModel.mutableUiState.value
        val previousClientId = current.selectedClientId
        // A vanished selection falls back to the first client; an empty list gives null.
        val selectedClient = previousClientId?.let { selected ->
            clients.firstOrNull { it.client.serviceId == selected } ?: clients.firstOrNull()
        } ?: clients.firstOrNull()
        val selectedEntries = selectedClient?.allEntries().orEmpty()
        val availableRefs = selectedEntries.mapTo(mutableSetOf(), DownloadEntry::ref)
        // With no clients at all, the previous id is kept instead of cleared.
        val selectedClientId = selectedClient?.client?.serviceId
            ?: previousClientId?.takeIf { clients.isEmpty() }
        // Lane order is the lane saved for this client, then its history default, then the current
        // lane.
        val selectedLane = selectedClient?.let {
            current.clientLanes[it.client.serviceId]
                ?: it.historyCapability.defaultDownloadLane()
                ?: current.lane
        } ?: current.lane
        if (previousClientId != selectedClientId) viewModel.selectionGeneration.incrementAndGet()
        viewModel.mutableUiState.value = current.copy(
            clientSnapshots = clients,
            selectedClientId = selectedClientId,
            selectedItemId = current.selectedItemId?.takeIf { it in availableRefs },
            selectedItems = current.selectedItems intersect availableRefs,
            lane = selectedLane,
            isLoading = false,
            isRefreshingFlights = selectedClientId?.let { it in viewModel.refreshFlights } == true
        )
        viewModel.persistNavigationState()
        viewModel.snapshotRevision.value += 1
        viewModel.resolvePendingQueueTarget()
    }
}
