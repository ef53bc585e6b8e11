/*
 * Fetches interactive release results for the library's current interactive target and hands them
 * to the library view model; nothing happens when no target is set.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.State
import dev.calvelor.nzb720.features.library.ArrLibraryUiState
import dev.calvelor.nzb720.features.library.ArrLibraryViewModel
import dev.calvelor.nzb720.integration.OperationalUiDependencies

internal suspend fun loadInteractiveResults(
    graph: OperationalUiDependencies,
    state: State<ArrLibraryUiState>,
    library: ArrLibraryViewModel,
) {
    val target = state.value.interactiveTarget?.ref ?: return
    // Only a successful result is stored, and it is keyed by the target read before the request
    // started.
    graph.repositories.interactiveReleases(target)
        .onSuccess { library.setInteractiveResults(target, it) }
}
