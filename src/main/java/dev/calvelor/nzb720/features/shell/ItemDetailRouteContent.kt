/*
 * Renders the item detail screen for one back-stack entry by rebuilding an ItemRef from its route
 * arguments and wiring the screen's callbacks to navigation and shared shell state. The class is a
 * composable function object that holds the controller, scope and MutableState holders it shares
 * with the rest of the shell. Submitted actions go through arrUiCommandHandler. Related items and
 * search open new routes, while downloads switches the root destination.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import kotlinx.coroutines.CoroutineScope

internal class ItemDetailRouteContent(
    private val graph: OperationalUiDependencies,
    private val routeChromeController: RouteChromeController,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val navHost: NavGraphBuilder,
    private val pendingArrUiCommand: MutableState<ArrUiCommand?>,
    private val actionInFlight: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
    private val localSearchSeed: MutableState<String>,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(backStack: NavBackStackEntry) {
        // serviceId, kind and remoteId are required. If any of them is missing, or kind is not an
        // ItemKind constant name, nothing is rendered for this entry.
        val serviceId = backStack.arguments?.getString("serviceId")?.untoken()?.let(::ServiceId) ?: return
        val kind = backStack.arguments?.getString("kind")?.let { runCatching { ItemKind.valueOf(it) }.getOrNull() } ?: return
        val remoteId = backStack.arguments?.getString("remoteId")?.untoken()?.let(::RemoteId) ?: return
        // "_" marks an item without a parent
        val parentId = backStack.arguments?.getString("parentId")?.takeUnless { it == "_" }?.untoken()?.let(::RemoteId)
        val ref = ItemRef(serviceId, kind, remoteId, parentId)
        ItemDetailRoute(
            graph = graph,
            ref = ref,
            routeChromeController = routeChromeController,
            entryId = backStack.id,
            onSubmitAction = remember(scope, graph) {
                arrUiCommandHandler(
                    pendingArrUiCommand = pendingArrUiCommand,
                    scope = scope,
                    actionInFlight = actionInFlight,
                    graph = graph,
                    actionMessage = actionMessage,
                )
            },
            onOpenRelated = { relatedRef -> navController.navigate(itemRoute(relatedRef)) },
            onOpenDownloads = { navController.selectRoot(DeckDestination.Activity.route) },
            onSearchSeed = { seed ->
                navController.navigateToSearch(localSearchSeed, seed)
            },
        )
    }
}

/**
 * Writes the seed into the shared state before navigating, so the search route reads the new
 * value. launchSingleTop avoids stacking a second search entry when search is already on top.
 */
private fun NavHostController.navigateToSearch(
    localSearchSeed: MutableState<String>,
    seed: String,
) {
    localSearchSeed.value = seed
    navigate(SEARCH_ROUTE) { launchSingleTop = true }
}
