/*
 * Builds the dashboard destination: it gets a DashboardViewModel through a factory, collects its
 * UI state, turns that state into a refresh visual for the shared route chrome, and renders
 * DashboardRoute. The chrome is registered under the back stack entry id with the view model's
 * refresh as its action, so the chrome button and the screen share one view model.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.dashboard.DashboardRoute
import dev.calvelor.nzb720.features.dashboard.DashboardViewModel
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.integration.OperationalUiDependencies

internal class DashboardEntryContent(
    private val graph: OperationalUiDependencies,
    private val routeChromeController: RouteChromeController,
    private val configured: State<List<ConfiguredService>>,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(backStackEntry: NavBackStackEntry) {
        // The creator lambda is remembered; the factory wraps it on every composition.
        val createDashboard = remember(graph) {
            {
                // The repositories object must implement both interfaces, or these casts throw
                // when the view model is first built.
                DashboardViewModel(
                    graph.repositories as DashboardRepository,
                    graph.repositories as ActionRepository,
                )
            }
        }
        val factory = instanceFactory(createDashboard)
        val dashboard: DashboardViewModel = viewModel(
            factory = factory,
        )
        val dashboardState by dashboard.uiState.collectAsState()
        // A refresh counts as failed only when the notice lists at least one service to retry; a
        // null notice or an empty list counts as no failure.
        val dashboardRefreshFailed = dashboardState.notice?.retryServiceIds?.isNotEmpty() == true
        val refreshVisual = if (configured.value.isEmpty()) {
            null
        } else {
            // Sorting makes the key independent of list order, so reordering the configured
            // services keeps the same key.
            val serviceIds = configured.value.map { it.serviceId }
                .sortedWith(ServiceIdComparator)
                .joinToString(",") { it.value }
            RouteRefreshVisual(
                key = "dashboard:$serviceIds",
                subject = "dashboard",
                phase = when {
                    // Checked in order: a running refresh wins over any failure, a failure with
                    // data already loaded is PARTIAL, and a failure with no data is ERROR.
                    dashboardState.isRefreshing -> RouteRefreshPhase.RUNNING
                    dashboardRefreshFailed && dashboardState.data != null -> RouteRefreshPhase.PARTIAL
                    dashboardRefreshFailed -> RouteRefreshPhase.ERROR
                    else -> RouteRefreshPhase.IDLE
                },
                enabled = !dashboardState.isRefreshing,
                disabledReason = "Dashboard refresh in progress".takeIf { dashboardState.isRefreshing },
            )
        }
        val onRefresh = remember(dashboard) { dashboard::refresh }
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = backStackEntry.id,
            visual = RouteChromeVisual(refresh = refreshVisual),
            onRefresh = onRefresh,
        )
        DashboardRoute(dashboard)
    }
}
