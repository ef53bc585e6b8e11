/*
 * Sets compact mode in the stored settings, leaving other fields unchanged.
 */
package dev.calvelor.nzb720.integration

internal suspend fun integratedSettingsCompactModeUpdate(graph: AppGraph, enabled: Boolean) {
    graph.settingsStore.update { current -> current.copy(compactMode = enabled) }
}
