/*
 * Opens the indexer workspace for the service named in the route's serviceId argument, and ties
 * its chrome to this back stack entry.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.integration.IntegratedIndexerRoute

/** The INDEXER_WORKSPACE route, entered from an indexer's service detail with its id as a token. */
@Composable
internal fun IndexerWorkspaceRouteEntry(shell: AppShell, entry: NavBackStackEntry) {
    // Without a usable serviceId argument, the route returns and draws nothing.
    val serviceId = entry.arguments?.getString("serviceId")?.untoken()?.let(::ServiceId) ?: return
    IntegratedIndexerRoute(
        shell.graph.legacyGraph,
        serviceId,
        onDispatched = { _, _ -> },
        routeChromeController = shell.routeChromeController,
        routeOwnerToken = entry.id,
    )
}
