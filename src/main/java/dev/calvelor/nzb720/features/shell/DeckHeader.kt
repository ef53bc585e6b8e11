/*
 * Draws the deck's top bar through TopBarContent: the route title with its two-digit number, an
 * optional refresh button and a minimize button that is always present. The refresh button's state
 * text prefers the visual's disabled reason over its phase. The header itself keeps no state, and
 * both actions go out through the given callbacks.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.SignalDeckIcons
import dev.calvelor.nzb720.core.ui.TopBarContent

/**
 * The deck's top bar: the route title with its register number, the route's refresh when it has
 * one, and the minimize action.
 */
@Composable
internal fun DeckHeader(
    title: String,
    version: String,
    refresh: RouteRefreshVisual?,
    onRefresh: () -> Unit,
    onMinimize: () -> Unit,
) {
    val design = Nzb720Design.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        TopBarContent(design, title, "deck-header-title", version, null) {
            // Routes without a refresh visual get no refresh button.
            if (refresh != null) {
                // When a disabled reason is set, it replaces the phase text, so a RUNNING phase
                // reads "Refresh in progress" only when no reason is given.
                HeaderRefreshButtonContent(
                    visual = refresh,
                    phaseDescription = refresh.disabledReason ?: refresh.phase.description(),
                    label = "Refresh ${refresh.subject}",
                    onClick = onRefresh,
                    design = design,
                    progressBackingShape = MaterialTheme.shapes.small,
                )
            }
            HeaderIconButtonContent(
                icon = SignalDeckIcons.arrowDown,
                label = "Minimize",
                onClick = onMinimize,
                kind = NzbButtonKind.QUIET,
            )
        }(this)
    }
}

/**
 * Gives fixed text for each refresh phase. The when has no else branch, so a new phase needs a
 * line here.
 */
private fun RouteRefreshPhase.description(): String = when (this) {
    RouteRefreshPhase.IDLE -> "Up to date"
    RouteRefreshPhase.RUNNING -> "Refresh in progress"
    RouteRefreshPhase.PARTIAL -> "Some services did not refresh"
    RouteRefreshPhase.ERROR -> "Refresh failed"
}
