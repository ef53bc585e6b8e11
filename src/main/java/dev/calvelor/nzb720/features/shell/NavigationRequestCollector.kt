/*
 * Flow collector that turns each request into a navigation call: item requests open that item's
 * route, and search requests store the query and then open search.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class NavigationRequestCollector(
    private val navController: NavHostController,
    private val searchSeed: MutableState<String>,
) : FlowCollector<AppNavigationRequest> {
    override suspend fun emit(value: AppNavigationRequest) =
        when (value) {
            is AppNavigationRequest.Item -> navController.navigate(itemRoute(value.ref))
            is AppNavigationRequest.Search -> {
                // Set before navigating, so the seed already holds the query when the search
                // destination is shown.
                searchSeed.value = value.query
                // launchSingleTop reuses a search destination already on top instead of pushing a
                // duplicate.
                navController.navigate(SEARCH_ROUTE) { launchSingleTop = true }
            }
        }
}
