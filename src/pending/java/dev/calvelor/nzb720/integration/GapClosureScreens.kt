package dev.calvelor.nzb720.integration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerWorkspaceScreen
import dev.calvelor.nzb720.features.indexer.IndexerWorkspaceTab
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.service.indexer.ProwlarrReleaseAdapter

// Integrated indexer route: loads the configured service, keeps the search state, and
// shows the workspace or an unavailable message.
@Composable
fun IntegratedIndexerRoute(
    graph: AppGraph,
    serviceId: ServiceId,
    onDispatched: (ServiceId, List<String>) -> Unit,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
) {
    val adapter = graph.registry.indexerAdapter(serviceId)
    val services by graph.configurationStore.services.collectAsState()
    val routeService = services.firstOrNull { it.serviceId == serviceId }
    // Falls back to "Indexer" when the service is missing from the configured list.
    val routeServiceLabel = routeService?.presentationName() ?: "Indexer"
    val scope = rememberCoroutineScope()
    // Keyed on serviceId, so switching services starts from a fresh default state rather than
    // carrying over the old query, tab or filter.
    val screen = remember(serviceId) { mutableStateOf(IndexerSearchUiState()) }
    // Restarts whenever serviceId or the adapter changes, cancelling the previous run.
    LaunchedEffect(serviceId, adapter) {
        if (adapter == null) {
            screen.value = screen.value.copy(
                loadState = IndexerLoadState.ERROR,
                message = "This typed indexer is not configured.",
            )
            return@LaunchedEffect
        }
        graph.registry.negotiate(serviceId)
        // Only Prowlarr adapters preload history and management data; other adapters are only
        // negotiated.
        if (adapter is ProwlarrReleaseAdapter) {
            loadHistory(adapter, scope, screen, screen.value.historyFilter)
            loadManagement(graph, serviceId, scope, screen)
        }
    }
    // Chrome is registered before the adapter check, so the route title still shows over the
    // unavailable message; it is skipped unless both the controller and the owner token are given.
    if (routeChromeController != null && routeOwnerToken != null) {
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            chrome = RouteChromeVisual("$routeServiceLabel · Indexer"),
            actions = null,
        )
    }
    if (adapter == null) {
        IntegrationMessage(
            title = "Indexer unavailable",
            detail = "Return to Settings and repair this local connection.",
            modifier = modifier,
        )
        return
    }
    // Changing tabs clears any message, and typed queries are cut to 500 characters.
    IndexerWorkspaceScreen(
        state = screen.value,
        onEvent = { event ->
            handleIndexerEvent(
                scope,
                screen,
                adapter,
                graph,
                serviceId,
                onDispatched,
                event,
            )
        },
        onTabSelected = { tab ->
            screen.value = screen.value.copy(tab = tab, message = null)
            if (tab == IndexerWorkspaceTab.HISTORY) loadHistory(adapter, scope, screen, screen.value.historyFilter)
            if (tab == IndexerWorkspaceTab.INDEXERS || tab == IndexerWorkspaceTab.STATS)
                loadManagement(graph, serviceId, scope, screen)
        },
        onQueryChanged = { query ->
            screen.value = screen.value.copy(query = query.take(500))
        },
        modifier = modifier,
    )
}
