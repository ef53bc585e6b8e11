/*
 * Replaces the stored dashboard preferences as a whole and copies every other setting unchanged.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.DashboardPreferences

internal suspend fun integratedSettingsDashboardUpdate(
    graph: AppGraph,
    preferences: DashboardPreferences,
) {
    graph.settingsStore.update { current -> current.copy(dashboard = preferences) }
}
