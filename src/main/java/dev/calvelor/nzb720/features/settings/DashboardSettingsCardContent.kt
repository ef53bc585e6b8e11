/*
 * Renders the dashboard settings card in two parts. The first part has one row per card in the
 * stored order, with visibility and move controls. The second part lists canonical cards that are
 * not visible. Nothing is kept locally. Each control sends onDashboardChanged a new preferences
 * value built with setVisible or move, so the screen changes only when the caller supplies new
 * state.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbRule
import dev.calvelor.nzb720.core.ui.NzbSectionHeading

@Composable internal fun DashboardSettingsCard(state: SettingsState, onDashboardChanged: (DashboardPreferences) -> Unit) = SettingsCard("Dashboard") {
    Text("More → Settings → Dashboard", style = MaterialTheme.typography.labelMedium)
    Text("Choose and order the Signal Deck summaries shown on this device.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Move targets are index minus or plus one: the card at index 2 asks for move(card, 1) to go
    // up. isOnlyVisible is true when visibleCards holds exactly one card.
    state.dashboard.order.forEachIndexed { index, card ->
        DashboardPreferenceRow(
            card = card,
            index = index,
            count = state.dashboard.order.size,
            isOnlyVisible = state.dashboard.visibleCards.size == 1,
            onVisibleChanged = { visible -> onDashboardChanged(state.dashboard.setVisible(card, visible)) },
            onMoveUp = { onDashboardChanged(state.dashboard.move(card, index - 1)) },
            onMoveDown = { onDashboardChanged(state.dashboard.move(card, index + 1)) },
        )
    }
    // Canonical cards that are not currently shown on the dashboard
    val hiddenCards = DashboardCard.entries
        .filter { it.canonicalOrNull() == it }
        .filterNot { it in state.dashboard.visibleCards }
    // The divider, heading and rows appear only when at least one canonical card is hidden.
    if (hiddenCards.isNotEmpty()) {
        NzbRule()
        NzbSectionHeading(
            "Available summaries",
            text = "Turn a summary on to place it after the visible cards.",
        )
        // These rows are always drawn unchecked, and a switch to off is ignored, so each row can
        // only make its card visible.
        hiddenCards.forEach { card ->
            ToggleRow(
                "Show ${dashboardLabel(card)}",
                checked = false,
                // Hidden rows can only be switched on
                onChange = { visible -> if (visible) onDashboardChanged(state.dashboard.setVisible(card, true)) },
                supportingText = "Currently hidden from Dashboard",
            )
        }
    }
}
