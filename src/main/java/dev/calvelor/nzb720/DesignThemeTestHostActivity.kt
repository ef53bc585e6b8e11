/*
 * Hosts design-theme fixture screens for instrumented tests. onCreate decodes the scenario, theme
 * and reset extras, may seed a theme into shared preferences, and builds or reuses a settings
 * store whose writes a test can hold or fail once. HostContent then picks a root from the store's
 * current theme: the chooser while no theme is set, a lock gate for CHOOSER_THEN_LOCK until
 * unlocked, and otherwise the scenario's fixture. Counters, barriers and the retained store live
 * in the companion object, so they survive recreation and are cleared only by a reset launch.
 */
package dev.calvelor.nzb720

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.Nzb720ChooserHostTheme
import dev.calvelor.nzb720.core.ui.Nzb720Theme
import dev.calvelor.nzb720.core.ui.NzbAppScaffold
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbSheet
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.core.ui.testSlug
import dev.calvelor.nzb720.core.ui.usesDarkPalette
import dev.calvelor.nzb720.features.automation.BackgroundSyncSchedule
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardNotice
import dev.calvelor.nzb720.features.dashboard.DashboardRoute
import dev.calvelor.nzb720.features.dashboard.DashboardServiceHealth
import dev.calvelor.nzb720.features.dashboard.DashboardUiState
import dev.calvelor.nzb720.features.dashboard.defaultDashboardCardConfiguration
import dev.calvelor.nzb720.features.downloads.ClientConnection
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadEntry
import dev.calvelor.nzb720.features.downloads.DownloadItemState
import dev.calvelor.nzb720.features.downloads.DownloadLane
import dev.calvelor.nzb720.features.downloads.DownloadOperation
import dev.calvelor.nzb720.features.downloads.DownloadProgress
import dev.calvelor.nzb720.features.downloads.DownloadProtocol
import dev.calvelor.nzb720.features.downloads.DownloadsCallbacks
import dev.calvelor.nzb720.features.downloads.DownloadsUiState
import dev.calvelor.nzb720.features.downloads.HistoryCapability
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.library.ArrCalendarEntry
import dev.calvelor.nzb720.features.library.ArrLibraryEntry
import dev.calvelor.nzb720.features.library.ArrLibraryRoute
import dev.calvelor.nzb720.features.library.ArrLibraryScreen
import dev.calvelor.nzb720.features.library.ArrLibraryUiState
import dev.calvelor.nzb720.features.library.ArrManagedTag
import dev.calvelor.nzb720.features.library.ArrManagementActions
import dev.calvelor.nzb720.features.library.ArrManagementSnapshot
import dev.calvelor.nzb720.features.library.ArrManagementUiState
import dev.calvelor.nzb720.features.library.ArrQueueEntry
import dev.calvelor.nzb720.features.library.ArrSurface
import dev.calvelor.nzb720.features.library.LibraryPoster
import dev.calvelor.nzb720.features.settings.AppLockGate
import dev.calvelor.nzb720.features.settings.CheckedPreferenceWriter
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.DesignThemeCommitState
import dev.calvelor.nzb720.features.settings.DesignThemePreferences
import dev.calvelor.nzb720.features.settings.SettingsScreen
import dev.calvelor.nzb720.features.settings.SettingsState
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.SignalDeckApp
import dev.calvelor.nzb720.integration.AppGraph
import dev.calvelor.nzb720.integration.DebugServiceSetupPrefill
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.ServiceDetailScreen
import dev.calvelor.nzb720.service.legacytv.LegacyTvApi
import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking

/**
 * Test tags on the two special roots: the chooser shown while no theme is stored, and the box
 * around the lock gate.
 */
internal const val HOST_CHOOSER_ROOT = "design-theme-host-chooser"
internal const val HOST_LOCK_ROOT = "design-theme-host-lock"

/**
 * Each theme has its own tag through its test slug, so a test can tell which design the themed
 * root was last drawn with.
 */
internal fun activeThemeTag(theme: DesignTheme): String = "design-theme-host-active-${theme.testSlug()}"

/**
 * Wraps the app lock gate in a full-size box tagged HOST_LOCK_ROOT so tests can find it. onUnlock
 * is passed through unchanged.
 */
@Composable
private fun TestHostLockGate(onUnlock: () -> Unit) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag(HOST_LOCK_ROOT),
        contentAlignment = Alignment.TopStart,
    ) {
        AppLockGate(onUnlock)
    }
}

/**
 * Test-only Activity that hosts the design-theme fixture scenarios.
 */
class DesignThemeTestHostActivity : ComponentActivity() {
    /**
     * Variants of the downloads fixture. Each DOWNLOADS_* scenario maps to one mode in
     * HostContent, and downloadsFixtureState builds its client snapshots from that mode.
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
     * Set once in onCreate from the launch intent. HostContent, onDestroy and loadFixturePoster
     * read it later and take different branches on its value.
     */
    private lateinit var scenario: DesignThemeHostScenario

    /**
     * Either the store kept in the companion by an earlier instance or a new one. Sharing it keeps
     * theme and commit state across recreation.
     */
    private lateinit var settingsStore: SharedPreferencesSettingsStore

    /**
     * Compose state, so setting it recomposes HostContent. It starts false in each new instance
     * and is not saved, so a recreated CHOOSER_THEN_LOCK host shows the lock again.
     */
    private val hostUnlocked: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Created in onCreate for SHELL and SERVICE_DETAIL, or on first use by RealShellFixture.
     * onDestroy closes it and clears it.
     */
    private var shellGraph: AppGraph? = null
    /**
     * Overlay flags for the state-retention fixture. openRetentionOverlays sets both, and each
     * dismiss method clears one.
     */
    private val retentionSheetOpen: MutableState<Boolean> = mutableStateOf(false)
    private val retentionDialogOpen: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set only for LIBRARY_LOADING. The same deferred is also stored in the companion's
     * blockedPosterLoad, and completing it lets loadFixturePoster return.
     */
    private var posterLoadBarrier: CompletableDeferred<Unit>? = null
    /**
     * Load counter for the retention poster. retentionState returns it as its third element.
     */
    internal val retentionPosterLoads = AtomicInteger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // HostContent calls this again with transparent bar styles that follow the effective
        // palette.
        enableEdgeToEdge()
        // A missing scenario extra falls back to CHOOSER through decode.
        scenario = DesignThemeHostScenario.decode(intent.getStringExtra(EXTRA_SCENARIO).orEmpty())
        // Resets only on a fresh launch; a recreated instance has savedInstanceState and keeps the
        // shared counters and barriers. A reset clears stored preferences, drops the retained
        // store so a new one is built below, zeroes the counters, and completes any barrier left
        // over so a coroutine still waiting on it resumes.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_RESET, false)) {
            clearStoredState(this)
            retainedSettingsStore = null
            commitAttempts.set(0)
            shellUnlockAttempts.set(0)
            failNextCommit.set(false)
            // getAndSet(null) empties the slot and returns the old deferred in one step, so each
            // leftover barrier is completed once here.
            blockedCommit.getAndSet(null)?.complete(Unit)
            blockedPosterLoad.getAndSet(null)?.complete(Unit)
        }
        // Matches the theme extra against each DesignTheme's persisted id. The result is null when
        // the extra is absent or unknown.
        val initialTheme = initialTheme(intent.getStringExtra(EXTRA_THEME))
        // Seeds the theme for every scenario except the two chooser ones, which must start with no
        // theme. It writes on a fresh reset launch or when nothing is stored yet, so a recreation
        // keeps a theme the test changed in the meantime.
        if (initialTheme != null &&
            scenario != DesignThemeHostScenario.CHOOSER &&
            scenario != DesignThemeHostScenario.CHOOSER_THEN_LOCK &&
            ((savedInstanceState == null && intent.getBooleanExtra(EXTRA_RESET, false)) ||
                DesignThemePreferences.read(this) == null)
        ) {
            writeTheme(initialTheme)
        }
        // The barrier is created before setContent, so the first poster load already finds it.
        if (scenario == DesignThemeHostScenario.LIBRARY_LOADING) {
            CompletableDeferred<Unit>().also {
                posterLoadBarrier = it
                blockedPosterLoad.set(it)
            }
        }
        // Reused from the companion on recreation, so its flows and commit state carry over. A
        // reset launch nulls it earlier in this method, so a new store is built over the cleared
        // preferences.
        settingsStore =
            retainedSettingsStore
                ?: SharedPreferencesSettingsStore(
                    preferences =
                        applicationContext.getSharedPreferences(
                            "nzb720.local.settings",
                            Context.MODE_PRIVATE,
                        ),
                    // Waits while a test holds the commit, and fails it once when requested.
                    checkedWriter =
                        CheckedPreferenceWriter { editor ->
                            blockedCommit.get()?.let {
                                // runBlocking holds the thread that calls the writer until
                                // releaseBlockedDesignCommit, a reset launch or onDestroy
                                // completes this deferred.
                                runBlocking { it.await() }
                                // Clears the slot only if it still holds this barrier, so a
                                // barrier installed meanwhile for a later write is kept.
                                blockedCommit.compareAndSet(it, null)
                            }
                            // The fail flag is checked first. When it is set, compareAndSet flips
                            // it back and the expression is false without calling commit, so only
                            // that one write fails. Otherwise the result is editor.commit().
                            !failNextCommit.compareAndSet(true, false) && editor.commit()
                        },
                ).also { retainedSettingsStore = it }
        // Only these two scenarios get a real AppGraph here. Among the others, the chooser
        // scenarios also get one later through RealShellFixture.
        if (scenario in setOf(
                DesignThemeHostScenario.SHELL,
                DesignThemeHostScenario.SERVICE_DETAIL,
            )
        ) {
            shellGraph = AppGraph(this)
        }
        if (scenario == DesignThemeHostScenario.SERVICE_DETAIL) {
            // Stores the fixture service before any UI exists, blocking onCreate until the write
            // ends. getOrThrow turns a failed write into a crash at launch.
            runBlocking {
                checkNotNull(shellGraph).configurationStore.upsert(fixtureConfiguredService()).getOrThrow()
            }
        }
        setContent { HostContent() }
    }

    override fun onDestroy() {
        // On a real finish, as opposed to a configuration change, any held commit and this
        // instance's poster barrier are released so waiting coroutines resume. The poster slot is
        // cleared only if it still holds this instance's barrier.
        if (!isChangingConfigurations) {
            blockedCommit.getAndSet(null)?.complete(Unit)
            posterLoadBarrier?.let { barrier ->
                blockedPosterLoad.compareAndSet(barrier, null)
                barrier.complete(Unit)
            }
        }
        // Also runs on configuration changes; the next onCreate upserts the service again before
        // it is shown.
        if (scenario == DesignThemeHostScenario.SERVICE_DETAIL) {
            runBlocking { shellGraph?.configurationStore?.remove(FIXTURE_SERVICE_ID)?.getOrThrow() }
        }
        // Closed on every destroy, including recreation; the new instance builds its own graph.
        shellGraph?.close()
        shellGraph = null
        super.onDestroy()
    }

    /**
     * Only one write can be held at a time, so a second call before the first is released fails
     * the check.
     */
    fun blockNextDesignCommit() {
        check(blockedCommit.compareAndSet(null, CompletableDeferred())) {
            "A theme commit is already blocked"
        }
    }

    /**
     * Completes the barrier but leaves it in its slot, and the writer clears it after waking. If
     * no write is waiting yet, the next write passes straight through and clears it.
     */
    fun releaseBlockedDesignCommit() {
        checkNotNull(blockedCommit.get()) { "No theme commit is blocked" }.complete(Unit)
    }

    /**
     * The next checked write returns false, and that write consumes the flag.
     */
    fun failNextDesignCommit() {
        failNextCommit.set(true)
    }

    /**
     * Only LIBRARY_LOADING has a barrier; in any other scenario the check throws.
     */
    fun releasePosterLoad() {
        checkNotNull(posterLoadBarrier) {
            "The current fixture does not have a blocked poster load"
        }.complete(Unit)
    }

    /**
     * Reads the theme from the store's settings flow, while persistedTheme reads the preferences
     * file directly.
     */
    fun selectedTheme(): DesignTheme? =
        settingsStore.settings.value.designTheme

    /**
     * Follows the same rule as HostContent: with no theme, the system night mode decides;
     * otherwise the theme decides, given that mode. For example, night mode on with no theme gives
     * true.
     */
    fun expectedDarkSystemBars(): Boolean {
        val systemDark =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
        return selectedTheme()?.usesDarkPalette(systemDark) ?: systemDark
    }

    fun persistedTheme(): DesignTheme? =
        DesignThemePreferences.read(this)

    /**
     * Counts every call to commitDesignTheme since the last reset launch, whether the write
     * succeeds, fails or is still held.
     */
    fun designCommitAttemptCount(): Int =
        commitAttempts.get()

    fun designCommitState(): DesignThemeCommitState =
        settingsStore.designCommitState.value

    /**
     * Counts unlock requests from the real shell. The counter lives in the companion and a reset
     * launch zeroes it.
     */
    fun shellUnlockAttemptCount(): Int =
        shellUnlockAttempts.get()

    /**
     * Opens both overlays at once, and they are dismissed separately. retentionState reports the
     * dialog flag, the sheet flag and the poster load count, in that order.
     */
    fun openRetentionOverlays() {
        retentionSheetOpen.value = true
        retentionDialogOpen.value = true
    }

    fun dismissRetentionDialog() { retentionDialogOpen.value = false }
    fun dismissRetentionSheet() { retentionSheetOpen.value = false }
    fun retentionState(): Triple<Boolean, Boolean, Int> =
        Triple(retentionDialogOpen.value, retentionSheetOpen.value, retentionPosterLoads.get())

    /**
     * Needs a mounted shell graph; checkNotNull throws for scenarios that never created one.
     */
    fun installStateRetentionSetupDraft() {
        checkNotNull(shellGraph).installDebugServiceSetupPrefill(
            DebugServiceSetupPrefill(address = "https://retained.example/radarr", apiKey = "retained-test-key"),
        )
    }

    /**
     * Prefills the address with a scheme only and asks setup to focus that field when it opens.
     * Throws if no shell graph exists.
     */
    fun focusServiceAddressOnNextSetup() {
        val graph = shellGraph ?: error("The real shell graph is not mounted")
        graph.installDebugServiceSetupPrefill(
            DebugServiceSetupPrefill(address = "https://", focusAddressOnLaunch = true),
        )
    }

    /**
     * Public entry for tests. It goes through commitDesignTheme so the attempt is counted.
     */
    suspend fun commitDesignThemeForTest(theme: DesignTheme): Result<Unit> =
        commitDesignTheme(theme)

    internal suspend fun commitDesignTheme(theme: DesignTheme): Result<Unit> {
        // Counts the attempt before delegating, so a write that is held or fails is still counted.
        commitAttempts.incrementAndGet()
        return settingsStore.commitDesignTheme(theme)
    }

    /**
     * Writes synchronously to the same preferences file the settings store was given, then reads
     * the value back and fails the launch if it did not stick.
     */
    private fun writeTheme(theme: DesignTheme) {
        val preferences = getSharedPreferences("nzb720.local.settings", MODE_PRIVATE)
        preferences.edit(commit = true) { putString("design_theme_id_v1", theme.persistedId) }
        check(preferences.getString("design_theme_id_v1", null) == theme.persistedId) {
            "Could not seed test-host design preference"
        }
    }

    @Composable
    private fun HostContent() {
        // Both flows come from the shared store, so a commit made through any path recomposes the
        // host.
        val settingsSnapshot by settingsStore.settings.collectAsState()
        val commitSnapshot by settingsStore.designCommitState.collectAsState()
        val selectedTheme = settingsSnapshot.designTheme
        val systemDark = isSystemInDarkTheme()
        // The activity itself, captured so the lambdas below reach its members.
        val activity = this
        val darkSystemBars = selectedTheme?.usesDarkPalette(systemDark) ?: systemDark
        // Remembered per activity and dark flag, so the lambda is rebuilt only when the flag
        // changes. SideEffect reapplies it after every successful composition.
        val configureSystemBars = remember(activity, darkSystemBars) {
            {
                activity.enableEdgeToEdge(
                    transparentSystemBarStyle(darkSystemBars),
                    transparentSystemBarStyle(darkSystemBars),
                )
            }
        }
        // Keep the system bars transparent and matched to the effective palette.
        SideEffect { configureSystemBars() }

        // While the settings flow reports no theme, every scenario shows the chooser under a root
        // tagged with HOST_CHOOSER_ROOT's value.
        if (selectedTheme == null) {
            Nzb720ChooserHostTheme(systemDark) {
                HostRoot("design-theme-host-chooser", "Theme chooser fixture") {
                    HostContentChooserContent(activity, commitSnapshot)
                }
            }
            return
        }

        // CHOOSER_THEN_LOCK shows the lock gate once a theme exists, until the gate's unlock sets
        // hostUnlocked.
        if (scenario == DesignThemeHostScenario.CHOOSER_THEN_LOCK && !hostUnlocked.value) {
            HostThemedRoot(selectedTheme) {
                // Remembered per activity, so the unlock lambda stays the same object across
                // recompositions.
                val releaseLockedHost = remember(activity) { { activity.hostUnlocked.value = true } }
                TestHostLockGate(onUnlock = releaseLockedHost)
            }
            return
        }

        HostThemedRoot(selectedTheme) {
            // The chooser scenarios reach this point only after a theme exists, and from then on
            // they show the real shell just like SHELL.
            when (scenario) {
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
                        enabled = false,
                    )
                }
                DesignThemeHostScenario.SETTINGS_APP_LOCK_ENABLED -> {
                    AppLockSettingsFixture(
                        settingsSnapshot,
                        commitSnapshot,
                        enabled = true,
                    )
                }
                DesignThemeHostScenario.APP_LOCK -> {
                    // The unlock does nothing here, so the lock screen stays on display.
                    TestHostLockGate(onUnlock = {})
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
                DesignThemeHostScenario.LEGACY_TV_POPULATED -> LegacyTvFixture(failed = false)
                DesignThemeHostScenario.LEGACY_TV_ERROR -> LegacyTvFixture(failed = true)
                DesignThemeHostScenario.ITEM_DETAIL -> ItemDetailFixture()
                DesignThemeHostScenario.TIMELINE -> TimelineFixture()
                DesignThemeHostScenario.FEEDBACK -> FeedbackFixture()
                DesignThemeHostScenario.DIALOG -> DialogFixture()
                // All four library scenarios share one fixture. The scenario changes only the
                // entry's artwork (LIBRARY_MISSING) and what loadFixturePoster does.
                DesignThemeHostScenario.LIBRARY_LOADING,
                DesignThemeHostScenario.LIBRARY_MISSING,
                DesignThemeHostScenario.LIBRARY_ERROR,
                DesignThemeHostScenario.LIBRARY_READY -> LibraryFixture()
            }
        }
    }

    /**
     * Every screen except the chooser is drawn under the selected theme and tagged with
     * activeThemeTag, so a test can check which theme rendered it.
     */
    @Composable
    private fun HostThemedRoot(
        theme: DesignTheme,
        content: @Composable () -> Unit,
    ) {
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
        // testTagsAsResourceId exposes Compose test tags as resource ids for view-based tools.
        // Setting it on this root covers all of its descendants.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag(tag)
                .semantics {
                    contentDescription = description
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
        // A graph from onCreate is reused. Otherwise one is created during composition and stored,
        // so later recompositions reuse it and onDestroy closes it.
        val graph = shellGraph ?: AppGraph(this@DesignThemeTestHostActivity)
            .also { shellGraph = it }
        // The dependencies wrapper is rebuilt on each recomposition, while the graph underneath is
        // kept.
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
        if (routeTitle != null) {
            DensityDeviceRouteFixtureScaffold(
                title = routeTitle,
                refreshSubject = refreshSubject,
                content = content,
            )
            return
        }

        // No bottom navigation is drawn here, so the content keeps the bottom inset as well.
        NzbAppScaffold(showBottomBar = false) { padding ->
            content(Modifier.padding(padding))
        }
    }

    @Composable
    private fun AppearanceFixture(
        settings: SettingsState,
        designCommitState: DesignThemeCommitState,
    ) {
        // Appearance shows the stored settings unchanged, inside the route chrome.
        SettingsFixture(
            settings = settings,
            designCommitState = designCommitState,
            includeRouteChrome = true,
        )
    }

    @Composable
    private fun AppLockSettingsFixture(
        settings: SettingsState,
        designCommitState: DesignThemeCommitState,
        enabled: Boolean,
    ) {
        // Only the displayed copy has app lock switched; nothing is written to the store.
        SettingsFixture(
            settings = settings.copy(appLock = settings.appLock.copy(enabled = enabled)),
            designCommitState = designCommitState,
            includeRouteChrome = true,
        )
    }

    @Composable
    private fun SettingsFixture(
        settings: SettingsState,
        designCommitState: DesignThemeCommitState,
        includeRouteChrome: Boolean,
    ) {
        // Built as a lambda so the same settings screen can go into either scaffold below.
        val content: @Composable (Modifier) -> Unit = { safeModifier ->
            val commitDesign = remember(this) { SettingsFixtureCommit(this@DesignThemeTestHostActivity) }
            // Design commits go through the activity's store; every other callback is a no-op.
            SettingsScreen(
                settings = settings,
                services = emptyList(),
                schedule = BackgroundSyncSchedule(),
                message = null,
                onAddService = { },
                onEditService = { },
                onDesignThemeChanged = commitDesign,
                onThemeChanged = { },
                onDynamicColorChanged = { },
                onDashboardPreferencesChange = { },
                onNotificationPreviewChange = { },
                onUnattendedPollingChange = { },
                onServicePollingChange = { _, _ -> },
                onScheduleRequested = { },
                onAppLockEnabledChange = { },
                onAppLockTimeoutChange = { },
                onLockApp = { },
                onCacheSettingsChange = { },
                onClearCache = { },
                onExportSettings = { },
                onImportSettings = { },
                modifier = safeModifier,
            )
        }

        if (includeRouteChrome) {
            DensityDeviceSettingsFixtureScaffold(content)
        } else {
            FixtureScaffold(content = content)
        }
    }

    @Composable
    private fun DashboardFixture(state: DashboardUiState) {
        FixtureScaffold(
            routeTitle = "Dashboard",
            // Only offer a refresh once there are services to refresh.
            refreshSubject = if (state.data?.services?.isNotEmpty() == true) "dashboard data" else null,
        ) { modifier ->
            DashboardRoute(
                state = state,
                modifier = modifier,
            )
        }
    }

    @Composable
    private fun LibraryFixture() {
        val entry = libraryFixtureEntry()
        // Kept in remembered state keyed on the entry, so a surface change survives recomposition.
        val libraryState = remember(entry) {
            mutableStateOf(
                ArrLibraryUiState(
                    availableServices = listOf(entry.ref.serviceId),
                    serviceLabels = mapOf(entry.ref.serviceId to entry.sourceLabel),
                    availableActions = mapOf(
                        entry.ref.serviceId to setOf(ActionType.SEARCH, ActionType.EDIT),
                    ),
                    entries = listOf(entry),
                    calendar = listOf(
                        ArrCalendarEntry(
                            entry = entry,
                            startsAt = Instant.parse("2026-08-02T20:00:00Z"),
                            episodeCode = null,
                        ),
                    ),
                    queue = listOf(
                        ArrQueueEntry(
                            ref = ItemRef(
                                serviceId = entry.ref.serviceId,
                                kind = ItemKind.DOWNLOAD,
                                remoteId = RemoteId("fixture-queue"),
                            ),
                            title = "Fixture Arr queue item",
                            source = "Fixture Download Client",
                            status = "Downloading",
                            progress = 0.72f,
                            eta = "8 minutes",
                            quality = "HD",
                        ),
                    ),
                    interactiveTarget = entry,
                    isLoading = false,
                    management = ArrManagementUiState(
                        serviceIds = listOf(entry.ref.serviceId),
                        selectedServiceId = entry.ref.serviceId,
                        snapshot = ArrManagementSnapshot(
                            serviceId = entry.ref.serviceId,
                            capabilities = setOf("tags"),
                            tags = listOf(ArrManagedTag(id = 720L, label = "Fixture tag")),
                        ),
                    ),
                    artworkEpoch = 1L,
                ),
            )
        }

        // The title and refresh subject follow the current surface. Interactive search gets no
        // refresh subject, so its scaffold offers no refresh.
        val title = when (libraryState.value.surface) {
            ArrSurface.LIBRARY -> "Library"
            ArrSurface.CALENDAR -> "Calendar"
            ArrSurface.QUEUE -> "Arr queue"
            ArrSurface.INTERACTIVE_SEARCH -> "Interactive search"
            ArrSurface.MANAGEMENT -> "Arr management"
        }
        val refreshSubject = when (libraryState.value.surface) {
            ArrSurface.LIBRARY -> "library for Fixture Radarr"
            ArrSurface.CALENDAR -> "calendar for Fixture Radarr"
            ArrSurface.QUEUE -> "Arr queue for Fixture Radarr"
            ArrSurface.INTERACTIVE_SEARCH -> null
            ArrSurface.MANAGEMENT -> "management resources for Fixture Radarr"
        }

        // Only a surface change writes to libraryState; every other handler of the content does
        // nothing.
        FixtureScaffold(
            routeTitle = title,
            refreshSubject = refreshSubject,
        ) { modifier ->
            LibraryFixtureContent(libraryState, this@DesignThemeTestHostActivity)(modifier)
        }
    }

    /**
     * Library screen inside a scaffold, with the retention sheet and dialog layered over it.
     */
    @Composable
    private fun StateRetentionFixture() {
        // Built from the same entry as the library fixture, so the poster above and the list below
        // show the same item.
        val entry = libraryFixtureEntry()
        FixtureScaffold { modifier ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The poster counts its loads, so a test can tell a kept poster from a reloaded
                    // one; openRetentionOverlays opens the sheet and the dialog over it.
                    LibraryPoster(
                        entry = entry,
                        artworkEpoch = 0,
                        load = StateRetentionPosterLoader(this@DesignThemeTestHostActivity)::invoke,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                    // The list gets a plain state with no calendar, queue or management data, and
                    // every callback on it does nothing.
                    ArrLibraryScreen(
                        state = ArrLibraryUiState(
                            availableServices = listOf(entry.ref.serviceId),
                            serviceLabels = mapOf(entry.ref.serviceId to entry.sourceLabel),
                            availableActions = mapOf(
                                entry.ref.serviceId to setOf(ActionType.SEARCH, ActionType.EDIT),
                            ),
                            entries = listOf(entry),
                            isLoading = false,
                        ),
                        onSelectSurface = {},
                        onFilterChanged = {},
                        onSaveFilter = {},
                        onApplySavedFilter = {},
                        onDeleteSavedFilter = {},
                        onOpenItem = {},
                        onOpenInteractiveSearch = {},
                        onOpenEdit = {},
                        onOpenAdd = { _, _ -> },
                        onDraftChanged = {},
                        onDismissEditor = {},
                        onSubmitEditor = {},
                        onToggleReleaseQuality = {},
                        onCommand = {},
                        management = noOpManagementActions(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        // Only the poster above the list loads art here.
                        loadArtwork = { error("The list shows no poster in this fixture") },
                    )
                }
                // The sheet is aligned to the bottom of the box, while the dialog is composed
                // after the box, outside it.
                if (retentionSheetOpen.value) {
                    NzbSheet(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                    ) {
                        androidx.compose.material3.Text("Sheet retained while MediaRefresh runs")
                    }
                }
            }
            if (retentionDialogOpen.value) {
                NzbDialog(
                    onDismissRequest = {},
                    title = {
                        androidx.compose.material3.Text(
                            "Dialog retained while MediaRefresh runs",
                        )
                    },
                    text = {
                        androidx.compose.material3.Text("The refresh keeps running behind this dialog")
                    },
                    confirmButton = {
                        androidx.compose.material3.Text("Keep")
                    },
                    dismissButton = {
                        androidx.compose.material3.Text("Close")
                    },
                )
            }
        }
    }

    // Management actions where every callback does nothing.
    internal fun noOpManagementActions(): ArrManagementActions {
        // Eighteen positional no-op lambdas, each matching the arity of its constructor parameter.
        return ArrManagementActions(
            {},
            {},
            { _, _ -> },
            {},
            { _, _, _ -> },
            { _, _, _ -> },
            { _, _ -> },
            { _, _, _ -> },
            {},
            { _, _ -> },
            {},
            {},
            { _, _ -> },
            {},
            {},
            { _, _ -> },
            { _, _ -> },
            {},
        )
    }

    @Composable
    private fun SearchFixture() {
        // FIXTURE_SERVICE_ID is used for both the result's ref and its service, the same id the
        // service-detail fixture stores.
        val resultRef = ItemRef(FIXTURE_SERVICE_ID, ItemKind.MOVIE, RemoteId("42"))
        val capabilities = setOf(ActionType.SEARCH)
        val result = SearchResult(
            resultRef,
            FIXTURE_SERVICE_ID,
            "Fixture search result",
            "Cached movie · 2026",
            Instant.parse("2026-08-01T00:00:00Z"),
            true,
            capabilities,
        )
        FixtureScaffold("Search") { modifier ->
            searchFixtureContent(FIXTURE_SERVICE_ID, result, modifier)
        }
    }

    @Composable
    private fun ServiceDetailFixture() {
        val configSubject = "service data for Fixture Radarr"
        // Needs the graph from onCreate, which also stored the service under FIXTURE_SERVICE_ID;
        // checkNotNull throws if this scenario built no graph.
        FixtureScaffold("Fixture Radarr", configSubject) { innerModifier ->
            val triggerRetry = remember { {} }
            ServiceDetailScreen(checkNotNull(shellGraph), FIXTURE_SERVICE_ID, triggerRetry, modifier = innerModifier)
        }
    }

    @Composable
    private fun IndexerFixture(state: IndexerLoadState) {
        // Only READY counts as having content; LOADING and ERROR both pass false.
        val hasContent = state == IndexerLoadState.READY
        FixtureScaffold("Indexer workspace") { modifier ->
            indexerFixtureContent(hasContent, state, modifier)
        }
    }

    @Composable
    private fun LegacyTvFixture(failed: Boolean) {
        // Arguments are positional. The populated and failed variants use the same capabilities
        // and differ only in the failed flag.
        val capabilities = LegacyTvCapabilities(
            setOf(LegacyTvApi.SICKRAGE_V2),
            setOf("location", "initial_quality"),
            setOf("location"),
            emptyMap(),
            true,
            true,
            true,
            true,
            true,
        )
        val dataSubject = "legacy TV support and library data"
        FixtureScaffold("Legacy TV", dataSubject) { modifier ->
            legacyTvFixtureContent(capabilities, failed, modifier)
        }
    }

    @Composable
    private fun ItemDetailFixture() {
        // Uses the entry's own title as the route title.
        val entry = libraryFixtureEntry()
        FixtureScaffold(entry.title) { modifier ->
            itemDetailFixtureContent(entry, noOpManagementActions(), modifier)
        }
    }

    @Composable
    internal fun FixtureItemDetailPanel(tone: NzbStatusTone, title: String, detail: String) {
        // Puts a single panel item in a lazy column that fills the screen with 20 dp of padding.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
            item {
                fixtureItemDetailPanelItem(tone, title, detail)
            }
        }
    }

    @Composable
    private fun DownloadsFixture(mode: DownloadsFixtureMode) {
        // The state and the manual-refresh flag are both keyed on the mode, so a new mode rebuilds
        // them from downloadsFixtureState.
        val fixtureState = remember(mode) { mutableStateOf(downloadsFixtureState(mode)) }
        var fixtureManualRefreshRunning by remember(mode) { mutableStateOf(false) }
        // Callbacks are positional. The first six edit fixture state: select a client, change
        // lane, select an item, clear the selected item, toggle an item in the selection, and
        // clear the selection. The rest do nothing.
        val callbacks = DownloadsCallbacks(
            { clientId: ServiceId ->
                fixtureState.value = fixtureState.value.copy(selectedClientId = clientId)
            },
            { lane ->
                val current = fixtureState.value
                // Lane changes are remembered per selected client; without a client nothing changes.
                current.selectedClientId?.let { serviceId ->
                    fixtureState.value = current.copy(
                        selectedItem = null,
                        selectedItems = emptySet(),
                        lane = lane,
                        clientLanes = current.clientLanes + (serviceId to lane),
                    )
                }
            },
            { item -> fixtureState.value = fixtureState.value.copy(selectedItem = item) },
            { fixtureState.value = fixtureState.value.copy(selectedItem = null) },
            { item ->
                val current = fixtureState.value
                val selected = current.selectedItems.toMutableSet()
                // add returns false when the item is already present, so one call toggles it: a
                // selected item is removed and any other is added.
                if (!selected.add(item)) selected.remove(item)
                fixtureState.value = current.copy(selectedItems = selected)
            },
            { fixtureState.value = fixtureState.value.copy(selectedItems = emptySet()) },
            { _, _ -> },
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            { _, _, _ -> },
            { _, _ -> },
        )
        // A manual refresh takes precedence over the mode's phase; for example, a refresh in
        // REFRESH_ERROR shows RUNNING. Each refresh also bumps the shared activity refresh
        // counter.
        DensityDeviceActivityFixtureScaffold(
            refreshPhase = when {
                fixtureManualRefreshRunning -> RouteRefreshPhase.RUNNING
                mode == DownloadsFixtureMode.REFRESH_RUNNING -> RouteRefreshPhase.RUNNING
                mode == DownloadsFixtureMode.REFRESH_PARTIAL -> RouteRefreshPhase.PARTIAL
                mode == DownloadsFixtureMode.REFRESH_ERROR -> RouteRefreshPhase.ERROR
                else -> RouteRefreshPhase.IDLE
            },
            onRefresh = {
                activityRefreshAttempts.incrementAndGet()
                fixtureManualRefreshRunning = true
            },
        ) {
            DownloadsFixtureContent(
                state = fixtureState.value,
                callbacks = callbacks,
                modifier = it,
            )
        }
    }

    /**
     * Builds the primary client and adds a second online client only for MULTIPLE_CLIENTS. The
     * primary is always the selected client and its lane is stored in clientLanes.
     */
    private fun downloadsFixtureState(mode: DownloadsFixtureMode): DownloadsUiState {
        val primaryId = ServiceId("theme-fixture-nzbget")
        val family = DownloadClientFamily.NZBGET
        // Connecting only for CONNECTING_CACHED, offline for both OFFLINE modes, and online
        // otherwise.
        val connection = when (mode) {
            DownloadsFixtureMode.CONNECTING_CACHED -> ClientConnection.Connecting
            DownloadsFixtureMode.OFFLINE_CACHED,
            DownloadsFixtureMode.OFFLINE_NO_CACHE,
            -> ClientConnection.Offline("Fixture endpoint is unreachable.")
            else -> ClientConnection.Online
        }
        // History is left out for HISTORY_EMPTY and OFFLINE_NO_CACHE. OFFLINE_NO_CACHE alone also
        // drops the retained snapshot, so its client has no update time and is not marked cached.
        val primary = fixtureDownloadClient(
            serviceId = primaryId,
            label = "Fixture Main Usenet",
            family = family,
            connection = connection,
            includeHistory = mode !in setOf(
                DownloadsFixtureMode.HISTORY_EMPTY,
                DownloadsFixtureMode.OFFLINE_NO_CACHE,
            ),
            capability = if (mode == DownloadsFixtureMode.HISTORY_UNAVAILABLE) {
                HistoryCapability.Unavailable("This fixture client does not provide history.")
            } else {
                HistoryCapability.Available
            },
            retainedSnapshot = mode != DownloadsFixtureMode.OFFLINE_NO_CACHE,
        )
        // The second client always has history and a retained snapshot, so it looks the same in
        // every mode that includes it.
        val clients = if (mode == DownloadsFixtureMode.MULTIPLE_CLIENTS) {
            listOf(primary, fixtureDownloadClient(
                serviceId = ServiceId("theme-fixture-sabnzbd"),
                label = "Fixture Backup",
                family = DownloadClientFamily.SABNZBD,
                connection = ClientConnection.Online,
                includeHistory = true,
                capability = HistoryCapability.Available,
                retainedSnapshot = true,
            ))
        } else {
            listOf(primary)
        }
        // QUEUE_POPULATED opens on the queue, and every other mode opens on history.
        val defaultLane = if (mode == DownloadsFixtureMode.QUEUE_POPULATED) {
            DownloadLane.QUEUE
        } else if (mode == DownloadsFixtureMode.HISTORY_UNAVAILABLE) {
            DownloadLane.HISTORY
        } else {
            DownloadLane.HISTORY
        }
        // isRefreshing is true only for REFRESH_RUNNING; the partial and error modes show their
        // phase through the scaffold instead.
        return DownloadsUiState(
            clients = clients,
            selectedClientId = primaryId,
            lane = defaultLane,
            clientLanes = mapOf(primaryId to defaultLane),
            isRefreshing = mode == DownloadsFixtureMode.REFRESH_RUNNING,
        )
    }

    /**
     * Clients without history open on the queue, and all others on history.
     */
    fun defaultFixtureLane(client: DownloadClientSnapshot): DownloadLane =
        if (client.historyCapability is HistoryCapability.Unavailable) DownloadLane.QUEUE else DownloadLane.HISTORY

    /**
     * isCached needs both a retained snapshot and a connection that is not online. For example,
     * OFFLINE_CACHED gives true, while the online modes and OFFLINE_NO_CACHE give false.
     */
    private fun fixtureDownloadClient(
        serviceId: ServiceId,
        label: String,
        family: DownloadClientFamily,
        connection: ClientConnection,
        includeHistory: Boolean,
        capability: HistoryCapability,
        retainedSnapshot: Boolean,
    ): DownloadClientSnapshot = DownloadClientSnapshot(
        client = DownloadClientRef(serviceId, label, family, DownloadProtocol.USENET),
        connection = connection,
        queue = fixtureQueue(serviceId),
        history = if (includeHistory) fixtureHistory(serviceId) else emptyList(),
        capabilities = setOf(
            DownloadOperation.ADD_URL,
            DownloadOperation.GLOBAL_PAUSE,
            DownloadOperation.PAUSE,
            DownloadOperation.DELETE,
        ),
        historyCapability = capability,
        lastUpdatedAt = if (retainedSnapshot) FIXTURE_DOWNLOAD_COMPLETED_AT else null,
        isCached = retainedSnapshot && connection !is ClientConnection.Online,
    )

    /**
     * Three queue entries at positions 1 to 3, each in a different state. Every client reuses the
     * same remote ids, told apart by the serviceId in the ref.
     */
    private fun fixtureQueue(serviceId: ServiceId): List<DownloadEntry> = listOf(
        DownloadEntry(
            ref = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-download")),
            title = "Fixture queued download",
            state = DownloadItemState.DOWNLOADING,
            progress = DownloadProgress(downloadedBytes = 72, totalBytes = 720, rateBytesPerSecond = 5),
            queuePosition = 1,
            category = "movies",
            availableOperations = setOf(DownloadOperation.PAUSE, DownloadOperation.DELETE),
        ),
        DownloadEntry(
            ref = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-verifying")),
            title = "Fixture verifying download",
            state = DownloadItemState.VERIFYING,
            progress = DownloadProgress(downloadedBytes = 0, totalBytes = 720),
            queuePosition = 2,
            category = "television",
            availableOperations = setOf(DownloadOperation.PAUSE),
        ),
        DownloadEntry(
            ref = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-paused")),
            title = "Fixture paused download",
            state = DownloadItemState.PAUSED,
            progress = DownloadProgress(downloadedBytes = 720, totalBytes = 720),
            queuePosition = 3,
            category = "movies",
            availableOperations = setOf(DownloadOperation.RESUME, DownloadOperation.DELETE),
        ),
    )

    /**
     * Fourteen entries, and index 4 is the only failure, the only one with an error and a retry.
     * Completion times step back one hour per index, so index 3 is three hours before the base
     * time. Titles are numbered from 01.
     */
    private fun fixtureHistory(serviceId: ServiceId): List<DownloadEntry> = List(14) { index ->
        val failed = index == 4
        DownloadEntry(
            ref = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId("fixture-history-$index")),
            title = "Fixture history ${(index + 1).toString().padStart(2, '0')} ${if (failed) "failed" else "complete"}",
            state = if (failed) DownloadItemState.FAILED else DownloadItemState.COMPLETED,
            progress = DownloadProgress(downloadedBytes = 0, totalBytes = 720),
            category = if (index % 2 == 0) "movies" else "television",
            completedAt = FIXTURE_DOWNLOAD_COMPLETED_AT.minusSeconds(index * 3_600L),
            error = if (failed) "Fixture safe failure summary retained." else null,
            availableOperations = if (failed) setOf(DownloadOperation.RETRY) else emptySet(),
        )
    }

    @Composable
    private fun ExploreFixture(error: Boolean) {
        // The populated and error explore screens share the scaffold and differ only in the flag
        // passed down.
        FixtureScaffold(routeTitle = "Explore") {
            ExploreFixtureContent(error = error, modifier = it)
        }
    }

    @Composable
    private fun TimelineFixture() {
        // Uses the same service id and remote id as the library fixture entry.
        val service = ServiceId("theme-fixture-radarr")
        val item = ItemRef(service, ItemKind.MOVIE, RemoteId("42"))
        FixtureScaffold(routeTitle = "Theme fixture", refreshSubject = "history for Theme fixture") {
            TimelineFixtureContent(service, item)(it)
        }
    }

    @Composable
    private fun FeedbackFixture() {
        // The feedback and dialog fixtures use the plain scaffold with no route title.
        FixtureScaffold {
            FeedbackFixtureContent(modifier = it)
        }
    }

    @Composable
    private fun DialogFixture() {
        FixtureScaffold {
            DialogFixtureContent(modifier = it)
        }
    }

    /**
     * Poster source for the library fixtures, chosen by scenario. LIBRARY_LOADING waits on the
     * barrier and then returns null, LIBRARY_ERROR throws, LIBRARY_READY returns encoded bytes,
     * and every other scenario returns null.
     */
    suspend fun loadFixturePoster(): ByteArray? = when (scenario) {
        DesignThemeHostScenario.LIBRARY_LOADING -> {
            // Suspends until the barrier is completed, then yields no poster.
            val barrier = checkNotNull(posterLoadBarrier) { "Loading fixture barrier is unavailable" }
            barrier.await()
            null
        }
        // error throws IllegalStateException to the caller of the loader.
        DesignThemeHostScenario.LIBRARY_ERROR -> error("Test-only poster loader failure")
        DesignThemeHostScenario.LIBRARY_READY -> samplePosterBytes()
        else -> null
    }

    /**
     * The service stored for SERVICE_DETAIL, with no credentials and cleartext left off; its id is
     * FIXTURE_SERVICE_ID, which the screen is given.
     */
    private fun fixtureConfiguredService(): ConfiguredService = ConfiguredService(
        serviceId = FIXTURE_SERVICE_ID,
        kind = ServiceKind.RADARR,
        displayName = "Fixture Radarr",
        endpoint = ConfiguredEndpoint(
            endpointId = FIXTURE_ENDPOINT_ID,
            origin = URI("https://127.0.0.1:1"),
            basePath = "/radarr",
            cleartextOptIn = false,
        ),
        credentials = emptyList(),
    )

    private fun libraryFixtureEntry(): ArrLibraryEntry {
        // Artwork is null only in LIBRARY_MISSING; every other scenario gets a single artwork
        // path.
        val artwork = if (scenario == DesignThemeHostScenario.LIBRARY_MISSING) {
            null
        } else {
            ArtworkCandidates("/MediaCover/42/theme-fixture.png", null)
        }
        return ArrLibraryEntry(
            ref = ItemRef(
                ServiceId("theme-fixture-radarr"),
                ItemKind.MOVIE,
                RemoteId("42")
            ),
            sourceLabel = "Fixture Radarr",
            title = "Theme fixture",
            subtitle = "Cached local sample",
            status = "Available",
            hasFile = true,
            monitored = true,
            airDate = null,
            quality = "HD",
            tags = listOf("fixture"),
            filesOrSeasons = emptyList(),
            updatedAt = Instant.parse("2026-08-01T00:00:00Z"),
            artwork = artwork
        )
    }

    /**
     * Null data stands for the loading state.
     */
    private fun loadingDashboardState(): DashboardUiState = DashboardUiState(data = null)

    /**
     * Online with an empty service list, so DashboardFixture offers no refresh.
     */
    private fun emptyDashboardState(): DashboardUiState = DashboardUiState(
        data = DashboardData(
            connectionState = DashboardConnectionState.ONLINE,
            services = emptyList(),
            queues = emptyList(),
            calendarEntries = emptyList(),
            quickActions = emptyList(),
            lastSuccessfulRefresh = Instant.parse("2026-08-01T00:00:00Z")
        ),
        cardConfiguration = defaultDashboardCardConfiguration()
    )

    /**
     * One online and one offline service under an overall PARTIAL state, with a notice whose id
     * set names only the offline service.
     */
    private fun partialDashboardState(): DashboardUiState {
        val radarr = ServiceId("theme-fixture-radarr")
        val sonarr = ServiceId("theme-fixture-sonarr")
        return DashboardUiState(
            data = DashboardData(
                connectionState = DashboardConnectionState.PARTIAL,
                services = listOf(
                    DashboardServiceHealth(
                        serviceId = radarr,
                        label = "Fixture Radarr",
                        kind = ServiceKind.RADARR,
                        state = DashboardConnectionState.ONLINE,
                        detail = "Cached library is available",
                        checkedAt = Instant.parse("2026-08-01T00:00:00Z")
                    ),
                    DashboardServiceHealth(
                        serviceId = sonarr,
                        label = "Fixture Sonarr",
                        kind = ServiceKind.SONARR,
                        state = DashboardConnectionState.OFFLINE,
                        detail = "Timed out during refresh",
                        checkedAt = Instant.parse("2026-08-01T00:00:00Z")
                    )
                ),
                queues = emptyList(),
                calendarEntries = emptyList(),
                quickActions = emptyList(),
                lastSuccessfulRefresh = Instant.parse("2026-08-01T00:00:00Z")
            ),
            cardConfiguration = defaultDashboardCardConfiguration(),
            notice = DashboardNotice(
                "Fixture Sonarr could not refresh; cached data retained.",
                true,
                setOf(sonarr)
            )
        )
    }

    /**
     * Encodes an 8 by 12 single-color bitmap as PNG. A false result from compress fails the check,
     * and the finally block recycles the bitmap either way.
     */
    internal fun samplePosterBytes(): ByteArray {
        val width = 8
        val height = 12
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFF2B4C7E.toInt())
        return try {
            ByteArrayOutputStream().let { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    "Could not encode fixture poster"
                }
                output.toByteArray()
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Holds state that must outlive a single activity instance. A reset launch in onCreate clears
     * it.
     */
    companion object {
        private const val EXTRA_SCENARIO = "scenario"
        private const val EXTRA_THEME = "theme"
        private const val EXTRA_RESET = "reset"
        private val FIXTURE_ENDPOINT_ID = EndpointId("theme-fixture-endpoint")
        private val FIXTURE_SERVICE_ID = ServiceId("theme-fixture-radarr")
        internal val FIXTURE_ACTIVITY_NOW = Instant.parse("2026-08-01T04:00:00Z")
        private val FIXTURE_DOWNLOAD_COMPLETED_AT = Instant.parse("2026-08-01T00:00:00Z")

        /**
         * Volatile, so a store set by one instance is seen by the next on any thread.
         */
        @Volatile
        private var retainedSettingsStore: SharedPreferencesSettingsStore? = null
        private val commitAttempts = AtomicInteger()
        private val shellUnlockAttempts = AtomicInteger()
        /**
         * Incremented by the downloads fixture's refresh action. It is zeroed by clearStoredState
         * rather than directly by the reset block.
         */
        private val activityRefreshAttempts = AtomicInteger()
        private val failNextCommit = AtomicBoolean()
        /**
         * Non-null while a theme write is being held. blockNextDesignCommit sets it, and the
         * writer clears it after waking, as do a reset launch and onDestroy.
         */
        private val blockedCommit = AtomicReference<CompletableDeferred<Unit>?>()
        /**
         * Holds the LIBRARY_LOADING barrier, which onDestroy clears only if it still holds that
         * instance's barrier.
         */
        private val blockedPosterLoad = AtomicReference<CompletableDeferred<Unit>?>()

        /**
         * NEW_TASK with CLEAR_TASK starts the host as the only activity in a fresh task, so any
         * earlier instance is dropped. reset defaults to true, so each launch starts clean unless
         * told otherwise.
         */
        internal fun launchIntent(
            context: Context,
            scenario: DesignThemeHostScenario,
            theme: DesignTheme? = null,
            reset: Boolean = true
        ): Intent = Intent(context, DesignThemeTestHostActivity::class.java)
            .putExtra(EXTRA_SCENARIO, scenario.name)
            .putExtra(EXTRA_THEME, theme?.persistedId)
            .putExtra(EXTRA_RESET, reset)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        /**
         * apply writes asynchronously, unlike the synchronous commit in writeTheme. It also zeroes
         * the activity refresh counter.
         */
        internal fun clearStoredState(context: Context) {
            context.getSharedPreferences("nzb720.local.settings", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            activityRefreshAttempts.set(0)
        }

        internal fun activityRefreshAttemptCount(): Int = activityRefreshAttempts.get()

        /**
         * Exact match on persistedId; a null or unknown value yields null.
         */
        private fun initialTheme(value: String?): DesignTheme? =
            DesignTheme.entries.firstOrNull { it.persistedId == value }
    }
}
