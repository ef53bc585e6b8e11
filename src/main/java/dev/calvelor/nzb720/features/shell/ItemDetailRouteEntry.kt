/*
 * Binds the item detail destination to the shell. The route content is built once from the shell's
 * graph, navigation and shared action and search states, and is then invoked for each back stack
 * entry.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder

/** The ITEM_DETAIL destination: the route content bound to the shell's shared state. */
@Composable
internal fun ItemDetailRouteEntry(shell: AppShell, navHost: NavGraphBuilder, entry: NavBackStackEntry) {
    // The content is remembered on the shell only, so a recomposition with another navHost reuses
    // the object built first. Only the entry passed in changes per call.
    val content = remember(shell) {
        ItemDetailRouteContent(
            graph = shell.graph,
            routeChromeController = shell.routeChromeController,
            scope = shell.scope,
            navController = shell.navController,
            navHost = navHost,
            pendingArrUiCommand = shell.pendingArrUiCommand,
            actionInFlight = shell.actionInFlight,
            actionMessage = shell.actionMessage,
            localSearchSeed = shell.localSearchSeed,
        )
    }
    // The entry carries the navigation arguments for this destination.
    content(entry)
}
