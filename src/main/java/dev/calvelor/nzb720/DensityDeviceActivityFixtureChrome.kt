/*
 * Builds the Compose scaffolds for the density fixtures. Each one connects a RouteChromeController
 * to a DeckHeader top bar and hides the bottom bar. Each scaffold registers a RouteChromeVisual
 * under an owner token and activates that token in a SideEffect. It then reads the header's
 * refresh state back through visualFor, using the controller's collected visual flow. The header's
 * refresh tap goes to the controller's requestRefresh, not straight to a caller callback. Content
 * receives a modifier that fills the padded body and exposes the "shell-body" test tag as a
 * resource id.
 */
package dev.calvelor.nzb720

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

import dev.calvelor.nzb720.core.ui.NzbAppScaffold
import dev.calvelor.nzb720.features.shell.DeckHeader
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual

import java.util.Locale

@Composable
internal fun DensityDeviceRouteFixtureScaffold(
    title: String,
    refreshSubject: String? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // The token includes the title, so each title registers as its own owner; for example,
    // "Settings" gives "density-route-fixture:Settings".
    val ownerToken = "density-route-fixture:$title"
    // Keyed on title, so changing the title creates a new controller instead of reusing one that
    // holds the old owner's registration.
    val routeChromeController = remember(title) { RouteChromeController() }
    val observedChrome by routeChromeController.visual.collectAsState()

    // Refresh is only shown when a subject is given; it is always enabled and idle.
    val refreshVisual =
        refreshSubject?.let {
            // The key lowercases the title with Locale.ROOT and turns spaces into hyphens, so
            // "Route Settings" becomes "fixture:route-settings".
            RouteRefreshVisual(
                key = "fixture:" + title.lowercase(Locale.ROOT).replace(' ', '-'),
                subject = it,
                phase = RouteRefreshPhase.IDLE,
                enabled = true,
                disabledReason = null,
            )
        }

    // SideEffect runs after every successful composition, so the token is activated again on each
    // recomposition.
    SideEffect { routeChromeController.activate(ownerToken) }

    RouteChromeRegistration(
        controller = routeChromeController,
        ownerToken = ownerToken,
        visual = RouteChromeVisual(refresh = refreshVisual),
        onRefresh = {},
    )

    // The header's refresh comes from visualFor, resolved against this token and the collected
    // state, not from refreshVisual directly.
    val routeChrome = routeChromeController.visualFor(ownerToken, observedChrome)

    NzbAppScaffold(
        topBar = {
            DeckHeader(
                title = title,
                version = "00",
                refresh = routeChrome.refresh,
                onRefresh = routeChromeController::requestRefresh,
                onMinimize = {},
            )
        },
        showBottomBar = false,
    ) { padding ->
        content(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("shell-body")
                .semantics { testTagsAsResourceId = true },
        )
    }
}

@Composable
internal fun DensityDeviceSettingsFixtureScaffold(
    content: @Composable (Modifier) -> Unit,
) {
    // No refreshSubject is passed, so this registration gives the Settings header a null refresh
    // visual.
    DensityDeviceRouteFixtureScaffold(title = "Settings", content = content)
}

@Composable
internal fun DensityDeviceActivityFixtureScaffold(
    refreshPhase: RouteRefreshPhase,
    onRefresh: () -> Unit,
    content: @Composable (androidx.compose.ui.Modifier) -> Unit,
) {
    // Unlike the route scaffold, the token is fixed, and the controller is remembered without a
    // key, so one instance lasts for this composable's lifetime.
    val ownerToken = "density-activity-fixture"
    val routeChromeController = remember { RouteChromeController() }
    val observedChrome by routeChromeController.visual.collectAsState()

    SideEffect { routeChromeController.activate(ownerToken) }

    // Refresh is disabled and carries a reason only while the phase is RUNNING; in every other
    // phase, IDLE for example, it is enabled and the reason is null.
    RouteChromeRegistration(
        controller = routeChromeController,
        ownerToken = ownerToken,
        visual =
            RouteChromeVisual(
                refresh =
                    RouteRefreshVisual(
                        key = "activity:theme-fixture-nzbget",
                        subject = "download activity for Fixture Main Usenet",
                        phase = refreshPhase,
                        enabled = refreshPhase != RouteRefreshPhase.RUNNING,
                        disabledReason =
                            if (refreshPhase == RouteRefreshPhase.RUNNING) "Refresh in progress" else null,
                    ),
            ),
        onRefresh = onRefresh,
    )

    val routeChrome = routeChromeController.visualFor(ownerToken, observedChrome)

    NzbAppScaffold(
        topBar = {
            DeckHeader(
                title = "Activity",
                version = "03",
                refresh = routeChrome.refresh,
                onRefresh = routeChromeController::requestRefresh,
                onMinimize = {},
            )
        },
        showBottomBar = false,
    ) { padding ->
        content(
            androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("shell-body")
                .semantics { testTagsAsResourceId = true },
        )
    }
}
