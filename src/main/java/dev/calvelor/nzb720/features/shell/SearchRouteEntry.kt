/*
 * Hosts the search route. SearchRouteContent is remembered with the shell's graph, navigation,
 * scope, registered services and two shared states: the pending result action and the last action
 * message. The message shows as a banner above the content. A pending request shows a confirmation
 * dialog, and Confirm clears the request and runs SearchActionEffect on the shell scope.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavBackStackEntry
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbNoticeBanner
import dev.calvelor.nzb720.features.search.SearchActionRequest
import kotlinx.coroutines.launch

/**
 * The SEARCH route in the NavHost: [SearchRouteContent] with the states it shares with the shell,
 * the confirmation that a destructive result action waits for, and the last action's outcome.
 */
@Composable
internal fun SearchRouteEntry(
    shell: AppShell,
    searchSeed: String,
    onSearchSeedConsumed: () -> Unit,
    entry: NavBackStackEntry,
) {
    val registered = shell.graph.registry.services.collectAsState()
    // The pending request is remembered without a key. It survives recomposition but is lost when
    // the route leaves composition.
    val pendingSearchAction = remember { mutableStateOf<SearchActionRequest?>(null) }
    val actionMessage = shell.actionMessage
    // The content is rebuilt when the seed or its callback changes, so a seed arriving from a
    // navigation request reaches new content.
    val content = remember(shell, onSearchSeedConsumed, searchSeed) {
        SearchRouteContent(
            shell.graph, onSearchSeedConsumed, shell.navController, shell.scope, registered,
            shell.localSearchSeed, searchSeed, pendingSearchAction, actionMessage,
        )
    }
    Column(Modifier.fillMaxSize()) {
        actionMessage.value?.let { message ->
            NzbNoticeBanner { Text(message, Modifier.testTag("search-action-message")) }
        }
        // weight(1f) gives the content the height left over below the banner.
        Box(Modifier.weight(1f)) { content(entry) }
    }
    pendingSearchAction.value?.let { request ->
        val item = request.result.item
        NzbDialog(
            onDismissRequest = { pendingSearchAction.value = null },
            confirmButton = {
                NzbButton("Confirm", {
                    pendingSearchAction.value = null
                    // The launch uses the shell's scope, so the action keeps running after this
                    // route leaves composition. A result with no item still closes the dialog but
                    // sends nothing.
                    if (item != null) shell.scope.launch { SearchActionEffect(shell.graph, item, request, actionMessage) }
                }, kind = NzbButtonKind.DESTRUCTIVE)
            },
            dismissButton = { NzbButton("Cancel", { pendingSearchAction.value = null }, kind = NzbButtonKind.QUIET) },
            title = { Text("Confirm ${request.action.name.lowercase().replace('_', ' ')}") },
            text = { Text("${request.result.title} will be changed on its service. This cannot be undone from here.") },
        )
    }
}
