/*
 * Shows the search destination and connects it to the shell's shared state. invoke gets or creates
 * a SearchViewModel keyed by the registered service ids. It then runs any pending seed query once
 * and clears the seed. It hands item taps to the navigator and splits search actions into two
 * paths. Destructive actions are parked in pendingSearchAction for confirmation. All other actions
 * are sent as operational commands on the given scope, and their operator message is written to
 * actionMessage.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.search.SearchActionRequest
import dev.calvelor.nzb720.features.search.SearchDestination
import dev.calvelor.nzb720.features.search.SearchRoute
import dev.calvelor.nzb720.features.search.SearchViewModel
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.RegisteredService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchRouteContent(
    private val graph: OperationalUiDependencies,
    private val onSearchSeedConsumed: () -> Unit,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val registered: State<Map<ServiceId, RegisteredService>>,
    private val localSearchSeed: MutableState<String>,
    private val searchSeed: String,
    private val pendingSearchAction: MutableState<SearchActionRequest?>,
    private val actionMessage: MutableState<String?>,
) {
    /**
     * Acts as the composable body of a navigation destination, called with that destination's back
     * stack entry.
     */
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // The view model is keyed by the registered services so it is rebuilt when they change.
        val adapterSetKey = registered.value.keys.sortedBy { it.value }.joinToString(transform = { it.value })
        // Sorting makes the key independent of map order, so ids "b" and "a" both give "search-a,
        // b"; the factory runs only when no view model exists for that key.
        val searchViewModel = viewModel<SearchViewModel>(
            key = "search-$adapterSetKey",
            factory = instanceFactory { SearchViewModel(graph.repositories, graph.registry.adapters()) },
        )
        // A non-blank local seed takes precedence over searchSeed, which is used only when the
        // local seed is blank.
        val requestedSeed = localSearchSeed.value.ifBlank { searchSeed }
        // The effect restarts only when requestedSeed changes, so the same seed is not resubmitted
        // on every recomposition.
        LaunchedEffect(requestedSeed) {
            if (requestedSeed.isNotBlank()) {
                searchViewModel.onQueryChanged(requestedSeed)
                searchViewModel.submit()
                // Both seeds are marked consumed after submitting; clearing localSearchSeed makes
                // requestedSeed fall back to searchSeed on the next composition.
                onSearchSeedConsumed()
                localSearchSeed.value = ""
            }
        }
        SearchRoute(
            viewModel = searchViewModel,
            onOpenDestination = { destination ->
                if (destination is SearchDestination.Item) navController.navigate(itemRoute(destination.item))
            },
            onAction = { request ->
                // Destructive actions wait for confirmation; the rest run right away.
                if (request.action in DESTRUCTIVE_SEARCH_ACTIONS) {
                    // Nothing runs here; the request waits in shared state until whoever reads
                    // pendingSearchAction acts on it.
                    pendingSearchAction.value = request
                } else {
                    // Results without an item are ignored, since a command needs the item's
                    // service and identity.
                    request.result.item?.let { item ->
                        scope.launch {
                            // Each command gets a fresh idempotencyKey from uuid(), and the
                            // outcome is turned into a message for the operator.
                            val message = graph.performOperationalCommand(
                                OperationalCommand(
                                    service = item.serviceId,
                                    action = request.action,
                                    item = item,
                                    idempotencyKey = uuid(),
                                ),
                            ).toOperatorMessage()
                            actionMessage.value = message
                        }
                    }
                }
            },
        )
    }
}
