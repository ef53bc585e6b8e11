/*
 * Hosts the downloads screen for one navigation entry. It builds a DownloadsViewModel from the
 * shared repositories and a SavedStateHandle, hands it any pending queue target once, and then
 * renders DownloadsRoute.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry

import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.downloads.DownloadsRoute
import dev.calvelor.nzb720.features.downloads.DownloadsViewModel
import dev.calvelor.nzb720.integration.OperationalUiDependencies

@Composable
internal fun DownloadsRouteEntry(
    backStackEntry: NavBackStackEntry,
    graph: OperationalUiDependencies,
    routeChromeController: RouteChromeController,
    pendingDownloadTarget: MutableState<Pair<ServiceId, String>?>,
) {
    // Remembered per graph, so the factory lambda stays the same across recompositions. The
    // graph's repositories object is cast to both repository types, so it must implement both or a
    // ClassCastException is thrown.
    val createDownloads = remember(graph) {
        { savedStateHandle: SavedStateHandle ->
            DownloadsViewModel(
                downloadRepository = graph.repositories as DownloadClientRepository,
                actionRepository = graph.repositories as ActionRepository,
                savedStateHandle = savedStateHandle,
            )
        }
    }
    // viewModel returns the instance already held by the current owner, so the factory only runs
    // when no instance exists yet.
    val downloads: DownloadsViewModel = viewModel(factory = savedStateInstanceFactory(createDownloads))
    val pendingTarget = pendingDownloadTarget.value
    // Keyed on the target that was read, so setting a new pair, such as a service and an id,
    // starts the effect again.
    LaunchedEffect(pendingTarget) {
        // Reads the state again instead of the captured key, so a target that was cleared in the
        // meantime is skipped.
        val target = pendingDownloadTarget.value ?: return@LaunchedEffect
        downloads.openQueueTarget(target.first, target.second)
        // Clearing after openQueueTarget means a null write retriggers the effect, which then returns
        // early.
        pendingDownloadTarget.value = null
    }
    // The back stack entry id gives each navigation instance its own route key.
    DownloadsRoute(
        viewModel = downloads,
        routeChromeController = routeChromeController,
        routeInstanceKey = backStackEntry.id,
    )
}
