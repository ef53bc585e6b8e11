package dev.calvelor.nzb720.integration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.legacytv.LegacyTvLibraryScreen
import dev.calvelor.nzb720.features.legacytv.LegacyTvRefreshState
import dev.calvelor.nzb720.features.legacytv.LegacyTvSeriesRow
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiState
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import dev.calvelor.nzb720.service.legacytv.LegacyTvProduct

// Wires the legacy TV library screen to its registry, configuration and repositories.
@Composable
fun IntegratedLegacyTvRoute(
    graph: AppGraph,
    serviceId: ServiceId,
    kind: ServiceKind,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
) {
    val adapter = graph.registry.legacyTvAdapter(serviceId)
    val services = graph.configurationStore.services.collectAsState().readConfigured()
    val service = services.firstOrNull { it.serviceId == serviceId }
    // Used when the service is not among the configured services.
    val serviceName = service?.presentationName() ?: "Legacy TV"
    val snapshots = readSnapshots(
        graph.repositories.observe(setOf(serviceId), SyncScope.Kinds(setOf(ItemKind.SERIES)))
            .collectAsState(emptyList())
    )
    val scope = rememberCoroutineScope()
    // Keyed only on serviceId, so the product is fixed when the state is first created and a later
    // change of kind alone does not update it.
    val state = remember(serviceId) {
        mutableStateOf(
            LegacyTvUiState(
                product = if (kind == ServiceKind.SICKBEARD) LegacyTvProduct.SICKBEARD else LegacyTvProduct.SICKRAGE
            )
        )
    }
    val rows = snapshots.map { snapshot ->
        val remoteId = snapshot.ref.remoteId
        // A missing or non-text title falls back to the remote id, e.g. "Series 42".
        val title = (snapshot.payload["title"] as? EntityValue.Text)?.value ?: "Series ${snapshot.ref.remoteId.value}"
        // Without a paused flag, a series counts as paused only when it is explicitly unmonitored.
        val paused = (snapshot.payload["paused"] as? EntityValue.Flag)?.value
            ?: ((snapshot.payload["monitored"] as? EntityValue.Flag)?.value == false)
        // Rows without a provider value default to "tvdb".
        val provider = (snapshot.payload["provider"] as? EntityValue.Text)?.value ?: "tvdb"
        LegacyTvSeriesRow(remoteId = remoteId, title = title, paused = paused, providerCode = provider)
    }
    // Rebuilt on every recomposition: rows always come from the repository snapshots, and copy
    // keeps loading and refresh fields from the previous state.
    state.value = state.readLegacyState().copy(rows = rows)
    // Runs on first composition and again whenever serviceId or adapter changes.
    LaunchedEffect(serviceId, adapter) {
        state.refreshSupport(adapter, scope, graph, serviceId)
    }
    if (routeChromeController != null && routeOwnerToken != null) {
        val current = state.readLegacyState()
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            visual = RouteChromeVisual(
                title = "$serviceName · Legacy TV",
                refresh = adapter?.let {
                    // Route id is the service id prefixed with "legacy-tv:", so each service
                    // registers separately.
                    RouteRefreshVisual(
                        routeId = "legacy-tv:${serviceId.value}",
                        label = "legacy TV library for $serviceName",
                        phase = when (current.refreshState) {
                            LegacyTvRefreshState.IDLE -> RouteRefreshPhase.IDLE
                            LegacyTvRefreshState.RUNNING -> RouteRefreshPhase.RUNNING
                            LegacyTvRefreshState.ERROR -> RouteRefreshPhase.ERROR
                        },
                        enabled = !current.loading,
                        statusMessage = when {
                            // A status message appears only while loading; the same flag disables
                            // refresh.
                            !current.loading -> null
                            current.refreshState == LegacyTvRefreshState.RUNNING -> "Legacy TV library refresh in progress"
                            else -> "A legacy TV server operation is in progress"
                        },
                    )
                },
            ),
            onRefresh = { state.refreshSupport(adapter, scope, graph, serviceId) },
        )
    }
    // The chrome registration above runs even without an adapter, so the title still shows; its
    // refresh control is null in that case.
    if (adapter == null) {
        IntegrationMessage("Legacy TV unavailable", "The typed SickBeard/SickRage adapter is not registered.", modifier)
        return
    }
    LegacyTvLibraryScreen(
        state = state.readLegacyState(),
        onEvent = { event -> scope.handleLegacyEvent(adapter, state, graph, serviceId, event) },
        modifier = modifier,
    )
}
