/*
 * Drives the legacy TV screen's state in coroutines on the given scope. A refresh marks the state
 * as running, negotiates with the registry, refreshes series items through the repositories, then
 * stores the adapter's capabilities; any failure ends in an error state. Other events are passed
 * to handleEvent unless the state is loading.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.legacytv.LegacyTvRefreshState
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiEvent
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiState
import dev.calvelor.nzb720.service.legacytv.LegacyTvAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Both an accepted and an already completed action count as success.
private fun accepted(outcome: ActionOutcome) =
    outcome == ActionOutcome.ACCEPTED || outcome == ActionOutcome.COMPLETED

internal fun refreshSupport(
    adapter: LegacyTvAdapter?,
    scope: CoroutineScope,
    state: MutableState<LegacyTvUiState>,
    graph: AppGraph,
    serviceId: ServiceId,
) {
    // Does nothing without an adapter or while a refresh is already marked running, so a repeated
    // request starts no second refresh.
    if (adapter == null || state.value.refreshState == LegacyTvRefreshState.RUNNING) return
    scope.launch {
        state.value = state.value.copy(
            loading = true,
            error = null,
            refreshState = LegacyTvRefreshState.RUNNING,
            queuedNotice = null,
        )
        try {
            val negotiation = graph.registry.negotiate(serviceId, true)
            // Any result other than Compatible stops before the repositories are touched, setting
            // the error message and clearing loading.
            if (negotiation !is ProbeResult.Compatible) {
                state.value = state.value.copy(
                    loading = false,
                    error = "The legacy TV capability contract could not be loaded.",
                    refreshState = LegacyTvRefreshState.ERROR,
                )
                return@launch
            }
            // Only series items are refreshed, and capabilities are copied from the adapter only
            // after this call returns.
            graph.repositories.refresh(serviceId, SyncScope.Kinds(setOf(ItemKind.SERIES)))
            state.value = state.value.copy(
                capabilities = adapter.capabilities,
                loading = false,
                    refreshState = LegacyTvRefreshState.IDLE,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of showing
            // a refresh error.
            throw cancelled
        } catch (e: Exception) {
            state.value = state.value.copy(
                loading = false,
                error = "The legacy TV library could not be refreshed safely.",
                refreshState = LegacyTvRefreshState.ERROR,
            )
        }
    }
}

internal fun onUiEvent(
    scope: CoroutineScope,
    adapter: LegacyTvAdapter?,
    state: MutableState<LegacyTvUiState>,
    graph: AppGraph,
    serviceId: ServiceId,
    event: LegacyTvUiEvent,
) {
    if (event is LegacyTvUiEvent.RefreshCapabilities) {
        refreshSupport(adapter, scope, state, graph, serviceId)
        return
    }
    // Non-refresh events are dropped while loading is true.
    if (state.value.loading) return
    scope.launch { handleEvent(event, adapter, graph, serviceId, state) }
}
