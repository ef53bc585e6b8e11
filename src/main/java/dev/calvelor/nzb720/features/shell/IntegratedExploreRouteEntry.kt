/*
 * Hosts the explore screen for one navigation entry and turns item clicks into navigation to that
 * item's route.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.integration.IntegratedExploreRoute
import dev.calvelor.nzb720.integration.OperationalUiDependencies

@Composable
internal fun IntegratedExploreRouteEntry(
    backStackEntry: NavBackStackEntry,
    graph: OperationalUiDependencies,
    navController: NavHostController,
    routeChromeController: RouteChromeController,
) {
    val legacyGraph = graph.legacyGraph
    // Remembered per navController, so the route gets the same callback across recompositions.
    val onItemClick = remember(navController) {
        { item: ItemRef -> navController.navigate(itemRoute(item)) }
    }
    // The back stack entry id is passed as the owner token, which ties the route chrome to this
    // entry.
    IntegratedExploreRoute(
        graph = legacyGraph,
        onOpenItem = onItemClick,
        routeChromeController = routeChromeController,
        routeOwnerToken = backStackEntry.id,
    )
}
