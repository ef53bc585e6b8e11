package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.indexer.IndexerHistoryFilterState
import dev.calvelor.nzb720.features.indexer.IndexerHistoryRow
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent
import dev.calvelor.nzb720.features.indexer.IndexerWorkspaceTab
import dev.calvelor.nzb720.service.indexer.IndexerReleaseAdapter
import dev.calvelor.nzb720.service.indexer.ProwlarrHistoryFilter
import dev.calvelor.nzb720.service.indexer.ProwlarrReleaseAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// region Integrated indexer workspace

private fun loadManagement(
    graph: AppGraph,
    serviceId: String,
    scope: CoroutineScope,
    state: MutableState<IndexerSearchUiState>,
) {
    // Without a management adapter for this service, nothing is loaded and the state is left as it
    // was.
    val management = graph.registry.prowlarrManagementAdapter(serviceId) ?: return
    scope.launch {
        // If the refresh fails, the indexer list becomes empty, but stats are still fetched.
        val refreshed = runCatching { management.refresh(SyncScope.Full, null) }.getOrNull()
        // Names fall back from title to name to "Indexer <remoteId>", so every indexer gets a
        // label.
        val indexers = refreshed?.upserts.orEmpty()
            .filter { it.ref.kind == ItemKind.INDEXER }
            .map { snapshot ->
                (snapshot.payload["title"] as? EntityValue.Text)?.value
                    ?: (snapshot.payload["name"] as? EntityValue.Text)?.value
                    ?: "Indexer ${snapshot.ref.remoteId}"
            }
        // A failed stats call yields no rows. Missing counters show as 0 and a missing response
        // time as 0.0 ms.
        val stats = management.indexerStats().getOrElse { emptyList() }.map { stat ->
            "Indexer ${stat.indexerId} \u00b7 ${stat.numberOfQueries ?: 0} queries \u00b7 " +
                "${stat.numberOfGrabs ?: 0} grabs \u00b7 ${stat.numberOfFailures ?: 0} failures \u00b7 " +
                "${stat.averageResponseTime ?: 0.0} ms"
        }
        integratedIndexerState(state).let {
            setIntegratedIndexerState(
                state,
                it.copy(
                    configuredIndexers = indexers,
                    indexerStats = stats,
                ),
            )
        }
    }
}

private fun loadHistory(
    adapter: IndexerReleaseAdapter,
    scope: CoroutineScope,
    state: MutableState<IndexerSearchUiState>,
    filter: IndexerHistoryFilterState,
) {
    // Only a Prowlarr adapter can serve filtered history. Any other adapter gets an error state at
    // once, and no coroutine is launched.
    val prowlarr = adapter as? ProwlarrReleaseAdapter ?: run {
        setIntegratedIndexerState(
            state,
            integratedIndexerState(state).copy(
                historyLoadState = IndexerLoadState.ERROR,
                historyError = "Filtered history is available on the dedicated Prowlarr service.",
            ),
        )
        return
    }
    scope.launch {
        setIntegratedIndexerState(
            state,
            integratedIndexerState(state).copy(
                historyFilter = filter,
                historyLoadState = IndexerLoadState.LOADING,
                historyError = null,
            ),
        )
        // Blank text fields become null so they are left out of the filter instead of matching an
        // empty value.
        val historyFilter = ProwlarrHistoryFilter(
            page = filter.page,
            indexerId = filter.indexerId.ifBlank { null },
            eventType = filter.event.ifBlank { null },
            successful = filter.success,
            downloadId = filter.downloadId.ifBlank { null },
        )
        val result = runCatching { prowlarr.history(historyFilter) }
        // State is read only after the request returns, so changes made while it was in flight are
        // kept rather than overwritten by a stale copy.
        integratedIndexerState(state).let { current ->
            result.onSuccess { page ->
                val rows = page.entries.map {
                    IndexerHistoryRow(
                        id = it.id,
                        title = it.title,
                        event = it.eventType ?: "event",
                        indexer = it.indexerName ?: it.indexerId,
                        successful = it.successful,
                    )
                }
                setIntegratedIndexerState(
                    state,
                    current.copy(
                        // The first page replaces the list; later pages append, dropping repeated ids.
                        history = ((if (filter.page == 1) emptyList() else current.history) + rows)
                            .distinctBy { row -> row.id },
                        historyHasNextPage = page.hasNextPage,
                        historyLoadState = IndexerLoadState.READY,
                    ),
                )
            }.onFailure { error ->
                setIntegratedIndexerState(
                    state,
                    current.copy(
                        historyLoadState = IndexerLoadState.ERROR,
                        historyError = "Prowlarr history could not be loaded.",
                    ),
                )
            }
        }
    }
}

private fun onIndexerUiEvent(
    scope: CoroutineScope,
    state: MutableState<IndexerSearchUiState>,
    adapter: IndexerReleaseAdapter,
    graph: AppGraph,
    serviceId: String,
    onDispatched: () -> Unit,
    event: IndexerUiEvent,
) {
    when (event) {
        is IndexerUiEvent.Search -> scope.launch { runSearch(state, adapter, event, graph, serviceId) }
        is IndexerUiEvent.SendDirect -> {
            // The flag is set synchronously before launching, so a second tap that arrives before
            // the coroutine starts is turned away here. All three send kinds share this one flag,
            // so only one send of any kind runs at a time.
            if (integratedIndexerState(state).isSending) return
            integratedIndexerState(state).let {
                setIntegratedIndexerState(state, it.copy(isSending = true, sendMessage = "Sending NZB\u2026"))
            }
            scope.launch { runSendDirect(graph, serviceId, event, onDispatched, state) }
        }
        is IndexerUiEvent.SendTorrent -> {
            if (integratedIndexerState(state).isSending) return
            integratedIndexerState(state).let {
                setIntegratedIndexerState(state, it.copy(isSending = true, sendMessage = "Sending torrent\u2026"))
            }
            scope.launch { runSendTorrent(graph, serviceId, event, onDispatched, state) }
        }
        is IndexerUiEvent.SendViaProwlarr -> {
            if (integratedIndexerState(state).isSending) return
            integratedIndexerState(state).let {
                setIntegratedIndexerState(
                    state,
                    it.copy(isSending = true, sendMessage = "Sending through Prowlarr\u2026"),
                )
            }
            scope.launch { runSendViaProwlarr(adapter, event, state) }
        }
        is IndexerUiEvent.InspectDetails -> {
            // Unlike the send events, there is no in-progress guard, so repeated inspections each
            // launch their own load.
            integratedIndexerState(state).let {
                setIntegratedIndexerState(
                    state,
                    it.copy(detailsMessage = "Loading endpoint-bound source details\u2026"),
                )
            }
            scope.launch { runInspectDetails(adapter, event, state) }
        }
        is IndexerUiEvent.SearchAgain -> integratedIndexerState(state).let {
            setIntegratedIndexerState(
                state,
                it.copy(tab = IndexerWorkspaceTab.SEARCH, query = event.history.title, result = emptyList()),
            )
        }
        is IndexerUiEvent.LoadHistory -> loadHistory(adapter, scope, state, event.filter)
    }
}

// endregion
