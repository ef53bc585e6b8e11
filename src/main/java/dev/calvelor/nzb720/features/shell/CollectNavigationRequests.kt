/*
 * Calls the ready callback, then hands every request from the flow to a collector that navigates
 * and updates the search seed.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.Flow

@JvmName("collectNavigationRequests")
internal suspend fun collectNavigationRequests(
    navigationRequests: Flow<AppNavigationRequest>,
    navController: NavHostController,
    searchSeed: MutableState<String>,
    onShellReady: () -> Unit,
) {
    // Runs before collect, because collect suspends until the flow completes.
    onShellReady()
    navigationRequests.collect(NavigationRequestCollector(navController, searchSeed))
}
