package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.Nzb720Theme
import dev.calvelor.nzb720.core.ui.NzbAppScaffold
import dev.calvelor.nzb720.features.shell.SignalDeckApp
import dev.calvelor.nzb720.integration.AppGraph
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.emptyFlow

class DesignThemeTestHostActivity : ComponentActivity() {

    /**
     * Class-scoped counter shared across all instances of
     * [DesignThemeTestHostActivity].
     *
     * [RealShellFixture] passes a shell-unlock callback that increments
     * this counter before invoking `continuation()`.
     */
    companion object {
        /**
         * Lives in the companion, so the count survives activity recreation and is shared by every
         * instance; reset it between tests that read it.
         */
        val shellUnlockAttempts = AtomicInteger(0)
    }

    private var shellGraph: AppGraph? = null

    @Composable
    private fun HostThemedRoot(
        theme: DesignTheme,
        content: @Composable () -> Unit,
    ) {
        // Both flags are fixed to false, so theme rendering in tests does not depend on device
        // settings.
        Nzb720Theme(theme, false, false) {
            HostRoot(
                tag = activeThemeTag(theme),
                description = "Active design ${theme.displayName}",
                content = content,
            )
        }
    }

    @Composable
    private fun HostRoot(
        tag: String,
        description: String,
        content: @Composable () -> Unit,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag(tag)
                .semantics {
                    contentDescription = description
                    // Exposes test tags as resource ids so UI Automator can find the root by its
                    // tag.
                    testTagsAsResourceId = true
                },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }

    /**
     * Renders the real [SignalDeckApp] with an [AppGraph] that is created
     * on first use and kept for the lifetime of this activity.
     */
    @Composable
    private fun RealShellFixture() {
        // The graph is stored in shellGraph on first composition, so recomposition reuses one
        // AppGraph instead of building a new one each time.
        val graph = shellGraph ?: AppGraph(this@DesignThemeTestHostActivity)
            .also { shellGraph = it }
        // Built on every recomposition, but always from the same cached graph.
        val dependencies = OperationalUiDependencies(graph)
        SignalDeckApp(
            dependencies = dependencies,

            // notifications = emptyFlow() — the fixture delivers no notifications.
            notifications = emptyFlow(),

            // onShellUnlock — counts each request in
            // [DesignThemeTestHostActivity.shellUnlockAttempts] before
            // forwarding to the caller's [continuation].
            onShellUnlock = remember {
                { continuation: () -> Unit ->
                    shellUnlockAttempts.incrementAndGet()
                    // Counted before continuing, so a continuation that throws is still recorded
                    // as an attempt.
                    continuation()
                }
            },

            // onFirstRunSetupDone = callback — no-op in the fixture.
            onFirstRunSetupDone = remember { {} },

            // onQueueDesignPreview = no-op in the fixture.
            onQueueDesignPreview = remember { {} },
        )
    }

    /**
     * Uses the route fixture scaffold when [routeTitle] is given, and the
     * plain app scaffold otherwise.
     */
    @Composable
    private fun FixtureScaffold(
        routeTitle: String? = null,
        refreshSubject: String? = null,
        content: @Composable (Modifier) -> Unit,
    ) {
        // refreshSubject is only passed along on this branch; without a routeTitle it is ignored.
        if (routeTitle != null) {
            DensityDeviceRouteFixtureScaffold(
                title = routeTitle,
                refreshSubject = refreshSubject,
                content = content,
            )
            // Returns early so the route scaffold and the plain scaffold are never both composed.
            return
        }

        NzbAppScaffold(scrollable = false) { innerModifier ->
            content(innerModifier)
        }
    }

}
