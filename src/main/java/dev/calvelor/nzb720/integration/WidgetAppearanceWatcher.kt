/*
 * Refreshes widget appearance whenever the design theme setting changes after startup; settings
 * updates that keep the same theme trigger nothing.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private class WidgetAppearanceWatcher(private val graph: AppGraph) {
    suspend fun run() {
        // The theme value is not passed on, and collectLatest cancels a refresh still running when
        // another theme change arrives.
        graph.settingsStore.settings
            .map { it.designTheme }
            .distinctUntilChanged()
            // Only react to changes, not to the value present at startup.
            .drop(1)
            .collectLatest { graph.widgetUpdater.refreshAppearance() }
    }
}
