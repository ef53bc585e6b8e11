/*
 * Shows the service setup screen using the legacy graph, passes the unlock request through
 * unchanged, and wires back navigation to the nav controller.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.ServiceSetupScreen

internal class ServiceSetupContent(
    private val graph: OperationalUiDependencies,
    private val requestUnlock: (() -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val appGraph = graph.legacyGraph
        // onBack is remembered per navController and discards popBackStack's Boolean result.
        ServiceSetupScreen(
            graph = appGraph,
            requestUnlock = requestUnlock,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
