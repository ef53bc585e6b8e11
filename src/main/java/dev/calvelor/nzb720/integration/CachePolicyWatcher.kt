/*
 * Watches the cache section of the settings flow and hands each changed value after startup to the
 * repositories' applyCachePolicy; updates that leave the cache section equal are skipped.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private class CachePolicyWatcher(private val graph: AppGraph) {
    suspend fun run() {
        // collectLatest cancels an applyCachePolicy call still running when a newer cache value
        // arrives, so only the latest one surely runs to completion.
        graph.settingsStore.settings
            .map { it.cache }
            .distinctUntilChanged()
            // Only react to changes, not to the value present at startup.
            .drop(1)
            .collectLatest(graph.repositories::applyCachePolicy)
    }
}
