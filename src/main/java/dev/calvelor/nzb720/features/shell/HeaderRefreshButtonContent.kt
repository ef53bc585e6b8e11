/*
 * Draws the header refresh control as a 48 dp box that holds a quiet refresh icon button, with an
 * overlay chosen by the refresh phase. The caller's RouteRefreshVisual supplies the enabled flag,
 * disabled reason and phase, which drive both the button and the overlay. The phase description
 * serves as the state description and as the fallback disabled reason. RUNNING covers the icon
 * with a spinner on a tinted backing, PARTIAL and ERROR add a small corner badge, and any other
 * phase shows the button alone.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbIconButton
import dev.calvelor.nzb720.core.ui.NzbProgressIndicator
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

@Composable
internal fun HeaderRefreshButtonContent(
    visual: RouteRefreshVisual,
    phaseDescription: String,
    label: String,
    onClick: () -> Unit,
    design: NzbThemeProfile,
    progressBackingShape: CornerBasedShape,
) {
    Box(
        modifier = Modifier.size(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The button fills the outer box, so it spans the full 48 dp. Its extra semantics carry
        // the refresh classification and the lowercase phase name, so RUNNING is reported as
        // running.
        NzbIconButton(
            icon = SignalDeckIcons.refresh,
            contentDescription = label,
            onClick = onClick,
            enabled = visual.enabled,
            kind = NzbButtonKind.QUIET,
            disabledReason = visual.disabledReason
                ?: phaseDescription,
            stateDescription = phaseDescription,
            modifier = Modifier.fillMaxSize(),
            testTag = "route-refresh",
            extraSemantics = {
                traversalIndex = 1f
                setRouteRefreshClassification(
                    RouteRefreshClassification.PRIMARY_DATA_REFRESH.semanticsValue,
                )
                setRouteRefreshPhase(visual.phase.name.lowercase())
            },
        )

        // Later children of a Box draw above earlier ones, so this spinner hides the icon while
        // the refresh runs.
        if (visual.phase == RouteRefreshPhase.RUNNING) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(
                        color = design.semantic.disabled.container,
                        shape = progressBackingShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                NzbProgressIndicator(
                    modifier = Modifier
                        .size(28.dp)
                        .testTag("route-refresh-progress"),
                    strokeWidth = 3.dp,
                )
            }
        } else if (
            visual.phase == RouteRefreshPhase.PARTIAL ||
            visual.phase == RouteRefreshPhase.ERROR
        ) {
            // PARTIAL shows a warning badge tinted tertiary, and ERROR shows an error badge tinted
            // error, pinned bottom-end. The badge's null content description leaves the state to
            // the button's own semantics.
            Icon(
                imageVector = if (visual.phase == RouteRefreshPhase.PARTIAL) {
                    SignalDeckIcons.statusWarning
                } else {
                    SignalDeckIcons.statusError
                },
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(16.dp)
                    .testTag("route-refresh-status"),
                tint = if (visual.phase == RouteRefreshPhase.PARTIAL) {
                    MaterialTheme.colorScheme.tertiary
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
        }
    }
}
