/*
 * Stores a new theme preference through the settings store's update and leaves other settings
 * unchanged.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ThemePreference

internal suspend fun integratedSettingsThemeUpdate(graph: AppGraph, preference: ThemePreference) {
    graph.settingsStore.update { current -> current.copy(theme = preference) }
}
