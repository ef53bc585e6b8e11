/*
 * Places the dashboard settings card in a lazy list as one item, passing everything straight
 * through.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.DashboardSection(state: SettingsState, onDashboardChanged: (DashboardPreferences) -> Unit) = item {
    DashboardSettingsCard(state, onDashboardChanged)
}
