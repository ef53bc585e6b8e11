/*
 * Renders the detail screen for one service, taking the service id from the back stack entry's
 * "serviceId" argument after untoken(). Navigation callbacks are wrapped in remember keyed on
 * navController, so they stay the same objects across recompositions unless the controller
 * changes.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.ServiceDetailScreen

internal class ServiceDetailContent(
    private val graph: OperationalUiDependencies,
    private val navController: NavHostController,
    private val requestUnlock: (() -> Unit) -> Unit,
    private val routeChromeController: RouteChromeController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // If the argument is missing or untoken() yields null, the function returns early and
        // nothing is drawn.
        val serviceId = entry.arguments?.getString("serviceId")?.untoken()?.let { ServiceId(it) } ?: return
        val appGraph = graph.legacyGraph
        // onBack discards popBackStack's Boolean and returns Unit. onSearch uses launchSingleTop
        // so repeated taps do not stack search screens. The indexer and legacy TV routes append
        // token() of the id value as a path segment.
        ServiceDetailScreen(
            graph = appGraph,
            serviceId = serviceId,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onItem = remember(navController) { { item -> navController.navigate(itemRoute(item)) } },
            onSearch = remember(navController) { { navController.navigate(SEARCH_ROUTE) { launchSingleTop = true } } },
            onIndexer = remember(navController) { { id: ServiceId -> navController.navigate("$INDEXER_ROUTE/${id.value.token()}") } },
            onLegacyTv = remember(navController) { { id: ServiceId -> navController.navigate("$LEGACY_TV_ROUTE/${id.value.token()}") } },
            requestUnlock = requestUnlock,
            routeChromeController = routeChromeController,
            entryId = entry.id,
        )
    }
}
