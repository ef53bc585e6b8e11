/*
 * Hosts the settings screen. It turns the setup and service callbacks into navigation and passes
 * the unlock and lock callbacks straight through.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.integration.IntegratedSettingsRoute
import dev.calvelor.nzb720.integration.OperationalUiDependencies

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun IntegratedSettingsRouteEntry(
    it: NavBackStackEntry,
    graph: OperationalUiDependencies,
    navController: NavHostController,
    requestUnlock: ((() -> Unit)) -> Unit,
    onLockNow: () -> Unit,
) {
    val legacyGraph = graph.legacyGraph
    // Both callbacks are remembered per navController, so they stay stable across recompositions.
    val onSetup = remember(navController) { { navController.navigate(SETUP_ROUTE) } }
    // The destination is SERVICE_ROUTE, then a slash, then whatever token returns for the service
    // id.
    val onServiceClick = remember(navController) { { service: ConfiguredService -> navController.navigate("$SERVICE_ROUTE/${token(service.serviceId)}") } }
    // requestUnlock receives a callback of its own when the route asks for the advanced-security
    // unlock.
    IntegratedSettingsRoute(
        graph = legacyGraph,
        onSetup = onSetup,
        onServiceClick = onServiceClick,
        requestAdvancedSecurityUnlock = requestUnlock,
        onLockApp = onLockNow,
    )
}
