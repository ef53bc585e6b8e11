/*
 * Exposes the current settings as a StateFlow and applies changes by transforming the whole state
 * at once.
 */
package dev.calvelor.nzb720.features.settings

import kotlinx.coroutines.flow.StateFlow

interface SettingsStore : DesignThemeSelectionStore {
    val settings: StateFlow<SettingsState>

    suspend fun update(transform: (SettingsState) -> SettingsState)
}
