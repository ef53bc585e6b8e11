package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.ui.Nzb720ChooserHostTheme
import dev.calvelor.nzb720.core.ui.usesDarkPalette
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore

/**
 * Test-only Activity that hosts the design-theme fixture scenarios.
 */
class DesignThemeTestHostActivity : ComponentActivity() {
    /**
     * Each mode selects one downloads screen state, and each DOWNLOADS_* scenario maps to exactly
     * one mode.
     */
    private enum class DownloadsFixtureMode {
        HISTORY_POPULATED,
        HISTORY_EMPTY,
        QUEUE_POPULATED,
        MULTIPLE_CLIENTS,
        CONNECTING_CACHED,
        OFFLINE_CACHED,
        OFFLINE_NO_CACHE,
        HISTORY_UNAVAILABLE,
        REFRESH_RUNNING,
        REFRESH_PARTIAL,
        REFRESH_ERROR,
    }

    /**
     * Assigned before the content is composed. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: DesignThemeHostScenario

    private lateinit var settingsStore: SharedPreferencesSettingsStore

    /**
     * Held as Compose state on the Activity, so flipping it recomposes HostContent. It is not
     * saved, so a recreated Activity starts locked again.
     */
    private val hostUnlocked: MutableState<Boolean> = mutableStateOf(false)

    @Composable
    private fun HostContent() {
        val settingsSnapshot by settingsStore.settings.collectAsState()
        val commitSnapshot by settingsStore.designCommitState.collectAsState()
        val selectedTheme = settingsSnapshot.designTheme
        val systemDark = isSystemInDarkTheme()
        val activity = this
        // A null theme falls back to the system setting, so the bar icons follow the device until
        // a theme is chosen. Otherwise the chosen theme decides, given systemDark.
        val darkSystemBars = selectedTheme?.usesDarkPalette(systemDark) ?: systemDark
        // The lambda is rebuilt only when darkSystemBars changes, so the SideEffect below
        // reapplies the same style after each composition without allocating a new closure.
        val configureSystemBars = remember(activity, darkSystemBars) {
            {
                // The same style is passed for the status bar and the navigation bar so that both
                // match the effective palette.
                activity.enableEdgeToEdge(
                    transparentSystemBarStyle(darkSystemBars),
                    transparentSystemBarStyle(darkSystemBars),
                )
            }
        }
        // Keep the system bars transparent and matched to the effective palette.
        SideEffect { configureSystemBars() }

        // A null designTheme means no theme has been chosen yet, so every scenario shows the
        // chooser first, themed by the system dark setting alone. Scenario fixtures run only after
        // a theme is stored.
        if (selectedTheme == null) {
            Nzb720ChooserHostTheme(systemDark) {
                HostRoot("design-theme-host-chooser", "Theme chooser fixture") {
                    HostContentChooserContent(activity, commitSnapshot)
                }
            }
            return
        }

        // CHOOSER_THEN_LOCK shows the lock gate only after a theme is chosen, and only until the
        // gate calls onReady. After that, hostUnlocked stays true for this Activity instance, so
        // the gate is not shown again when settings recompose.
        if (scenario == DesignThemeHostScenario.CHOOSER_THEN_LOCK && !hostUnlocked.value) {
            HostThemedRoot(selectedTheme) {
                // The callback is remembered per activity so the gate gets a stable onReady across
                // recompositions. Setting hostUnlocked triggers recomposition into the scenario
                // branch below.
                val releaseLockedHost = remember(activity) { { activity.hostUnlocked.value = true } }
                TestHostLockGate(onReady = releaseLockedHost)
            }
            return
        }

        HostThemedRoot(selectedTheme) {
            when (scenario) {
                // CHOOSER_THEN_LOCK reaches this branch only after it is unlocked. From then on it
                // behaves like CHOOSER and SHELL.
                DesignThemeHostScenario.CHOOSER,
                DesignThemeHostScenario.CHOOSER_THEN_LOCK,
                DesignThemeHostScenario.SHELL -> RealShellFixture()
                DesignThemeHostScenario.APPEARANCE -> {
                    AppearanceFixture(settingsSnapshot, commitSnapshot)
                }
                DesignThemeHostScenario.SETTINGS_APP_LOCK_DISABLED -> {
                    AppLockSettingsFixture(
                        settingsSnapshot,
                        commitSnapshot,
                        appLockEnabled = false,
                    )
                }
                DesignThemeHostScenario.SETTINGS_APP_LOCK_ENABLED -> {
                    AppLockSettingsFixture(
                        settingsSnapshot,
                        commitSnapshot,
                        appLockEnabled = true,
                    )
                }
                DesignThemeHostScenario.APP_LOCK -> {
                    // The plain APP_LOCK scenario never unlocks, so the gate stays on screen.
                    TestHostLockGate(onReady = {})
                }
                DesignThemeHostScenario.DASHBOARD_LOADING -> DashboardFixture(loadingDashboardState())
                DesignThemeHostScenario.DASHBOARD_EMPTY -> DashboardFixture(emptyDashboardState())
                DesignThemeHostScenario.DASHBOARD_PARTIAL -> DashboardFixture(partialDashboardState())
                DesignThemeHostScenario.STATE_RETENTION -> StateRetentionFixture()
                DesignThemeHostScenario.DOWNLOADS_POPULATED -> DownloadsFixture(DownloadsFixtureMode.HISTORY_POPULATED)
                DesignThemeHostScenario.DOWNLOADS_HISTORY_EMPTY -> DownloadsFixture(DownloadsFixtureMode.HISTORY_EMPTY)
                DesignThemeHostScenario.DOWNLOADS_QUEUE_POPULATED -> DownloadsFixture(DownloadsFixtureMode.QUEUE_POPULATED)
                DesignThemeHostScenario.DOWNLOADS_MULTIPLE_CLIENTS -> DownloadsFixture(DownloadsFixtureMode.MULTIPLE_CLIENTS)
                DesignThemeHostScenario.DOWNLOADS_CONNECTING_CACHED -> DownloadsFixture(DownloadsFixtureMode.CONNECTING_CACHED)
                DesignThemeHostScenario.DOWNLOADS_OFFLINE_CACHED -> DownloadsFixture(DownloadsFixtureMode.OFFLINE_CACHED)
                DesignThemeHostScenario.DOWNLOADS_OFFLINE_NO_CACHE -> DownloadsFixture(DownloadsFixtureMode.OFFLINE_NO_CACHE)
                DesignThemeHostScenario.DOWNLOADS_HISTORY_UNAVAILABLE -> DownloadsFixture(DownloadsFixtureMode.HISTORY_UNAVAILABLE)
                DesignThemeHostScenario.DOWNLOADS_REFRESH_RUNNING -> DownloadsFixture(DownloadsFixtureMode.REFRESH_RUNNING)
                DesignThemeHostScenario.DOWNLOADS_REFRESH_PARTIAL -> DownloadsFixture(DownloadsFixtureMode.REFRESH_PARTIAL)
                DesignThemeHostScenario.DOWNLOADS_REFRESH_ERROR -> DownloadsFixture(DownloadsFixtureMode.REFRESH_ERROR)
                DesignThemeHostScenario.EXPLORE_POPULATED -> ExploreFixture(error = false)
                DesignThemeHostScenario.EXPLORE_ERROR -> ExploreFixture(error = true)
                DesignThemeHostScenario.SEARCH_POPULATED -> SearchFixture()
                DesignThemeHostScenario.SERVICE_DETAIL -> ServiceDetailFixture()
                DesignThemeHostScenario.INDEXER_POPULATED -> IndexerFixture(IndexerLoadState.READY)
                DesignThemeHostScenario.INDEXER_LOADING -> IndexerFixture(IndexerLoadState.LOADING)
                DesignThemeHostScenario.INDEXER_ERROR -> IndexerFixture(IndexerLoadState.ERROR)
                DesignThemeHostScenario.LEGACY_TV_POPULATED -> LegacyTvFixture(error = false)
                DesignThemeHostScenario.LEGACY_TV_ERROR -> LegacyTvFixture(error = true)
                DesignThemeHostScenario.ITEM_DETAIL -> ItemDetailFixture()
                DesignThemeHostScenario.TIMELINE -> TimelineFixture()
                DesignThemeHostScenario.FEEDBACK -> FeedbackFixture()
                DesignThemeHostScenario.DIALOG -> DialogFixture()
                // All four library scenarios share one fixture call with no arguments here.
                DesignThemeHostScenario.LIBRARY_LOADING,
                DesignThemeHostScenario.LIBRARY_MISSING,
                DesignThemeHostScenario.LIBRARY_ERROR,
                DesignThemeHostScenario.LIBRARY_READY -> LibraryFixture()
            }
        }
    }

}
