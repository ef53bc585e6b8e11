package dev.calvelor.nzb720

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.usesDarkPalette
import dev.calvelor.nzb720.features.settings.CheckedPreferenceWriter
import dev.calvelor.nzb720.features.settings.DesignThemeCommitState
import dev.calvelor.nzb720.features.settings.DesignThemePreferences
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore
import dev.calvelor.nzb720.integration.AppGraph
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

// Holds the activity's setup and teardown, the fixture state it shares with the
// test hooks, and the hook functions that block or release theme commits and
// poster loads.
// Members used here, declared elsewhere in the class:
//   private fun writeTheme(theme: DesignTheme)
//   @Composable private fun HostContent()
//   private fun fixtureConfiguredService(): ConfiguredService
//   internal fun clearStoredState(context: Context)
//   fun initialTheme(value: String?): DesignTheme?
class DesignThemeTestHostActivity : ComponentActivity() {
    private lateinit var scenario: DesignThemeHostScenario
    private lateinit var settingsStore: SharedPreferencesSettingsStore
    private var shellGraph: AppGraph? = null
    private val hostUnlocked = mutableStateOf(false)
    private val retentionDialogOpen = mutableStateOf(false)
    private val retentionSheetOpen = mutableStateOf(false)
    private var posterLoadBarrier: CompletableDeferred<Unit>? = null
    private val retentionPosterLoads = AtomicInteger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        scenario = DesignThemeHostScenario.decode(intent.getStringExtra(EXTRA_SCENARIO))
        // Shared fixture state is reset only on a fresh launch asking for it, never on recreation
        // from saved state, so a rotation mid-test keeps any pending block or failure.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_RESET, false)) {
            clearStoredState(this)
            retainedSettingsStore = null
            commitAttempts.set(0)
            shellUnlockAttempts.set(0)
            failNextCommit.set(false)
            // Completing the old barriers frees any thread still waiting from an earlier run
            // before the references are cleared.
            blockedCommit.getAndSet(null)?.complete(Unit)
            blockedPosterLoad.getAndSet(null)?.complete(Unit)
        }
        val initialTheme = initialTheme(intent.getStringExtra(EXTRA_THEME))
        // Chooser scenarios start with no stored theme; otherwise the seed is written only on
        // reset or when nothing is stored yet, so a recreation keeps the user's pick.
        if (initialTheme != null &&
            scenario != DesignThemeHostScenario.CHOOSER &&
            scenario != DesignThemeHostScenario.CHOOSER_THEN_LOCK &&
            (intent.getBooleanExtra(EXTRA_RESET, false) || DesignThemePreferences.read(this) == null)
        ) {
            writeTheme(initialTheme)
        }
        if (scenario == DesignThemeHostScenario.LIBRARY_LOADING) {
            // The same deferred is kept locally and published, so this instance can release its
            // own load even after another instance replaced the shared one.
            CompletableDeferred<Unit>().also {
                posterLoadBarrier = it
                blockedPosterLoad.set(it)
            }
        }
        // The store lives in the companion so a recreated activity keeps the same instance and its
        // commit state; a reset launch drops it first.
        settingsStore =
            retainedSettingsStore
                ?: SharedPreferencesSettingsStore(
                    preferences =
                        applicationContext.getSharedPreferences(
                            "nzb720.local.settings",
                            Context.MODE_PRIVATE,
                        ),
                    // Waits while a test holds the commit, and fails it once when requested.
                    commitPreference =
                        CheckedPreferenceWriter { editor ->
                            blockedCommit.get()?.let {
                                // Parks the writer's thread until releaseBlockedDesignCommit or
                                // onDestroy completes this deferred; the barrier is taken from the
                                // shared reference before waiting.
                                runBlocking { it.await() }
                                // Clears only the barrier that was awaited, so a new block set by
                                // a test after release is not wiped by this stale writer.
                                blockedCommit.compareAndSet(it, null)
                            }
                            // The fail flag is consumed before commit is tried, so a requested
                            // failure skips exactly one write and the editor is never committed
                            // for it.
                            !failNextCommit.compareAndSet(true, false) && editor.commit()
                        },
                ).also { retainedSettingsStore = it }
        if (scenario in setOf(
                DesignThemeHostScenario.SHELL,
                DesignThemeHostScenario.SERVICE_DETAIL,
            )
        ) {
            shellGraph = AppGraph(this)
        }
        if (scenario == DesignThemeHostScenario.SERVICE_DETAIL) {
            runBlocking {
                checkNotNull(shellGraph).configurationStore.upsert(fixtureConfiguredService()).getOrThrow()
            }
        }
        setContent { HostContent() }
    }

    override fun onDestroy() {
        // On a configuration change the barriers stay held so the recreated activity sees the same
        // blocked state; on a real finish they are released so no thread stays parked.
        if (!isChangingConfigurations) {
            blockedCommit.getAndSet(null)?.complete(Unit)
            posterLoadBarrier?.let { barrier ->
                blockedPosterLoad.compareAndSet(barrier, null)
                barrier.complete(Unit)
            }
        }
        if (scenario == DesignThemeHostScenario.SERVICE_DETAIL) {
            // Removes the fixture service upserted in onCreate so later runs start without it.
            runBlocking { shellGraph?.configurationStore?.remove(FIXTURE_SERVICE_ID)?.getOrThrow() }
        }
        shellGraph?.close()
        shellGraph = null
        super.onDestroy()
    }

    fun blockNextDesignCommit() {
        // Only one commit may be held at a time; a second block request throws instead of
        // replacing the first.
        check(blockedCommit.compareAndSet(null, CompletableDeferred())) {
            "A theme commit is already blocked"
        }
    }

    fun releaseBlockedDesignCommit() {
        checkNotNull(blockedCommit.get()) { "No theme commit is blocked" }.complete(Unit)
    }

    fun failNextDesignCommit() {
        failNextCommit.set(true)
    }

    fun releasePosterLoad() {
        checkNotNull(posterLoadBarrier) {
            "The current fixture does not have a blocked poster load"
        }.complete(Unit)
    }

    fun selectedTheme(): DesignTheme? =
        settingsStore.settings.value.designTheme

    fun expectedDarkSystemBars(): Boolean {
        val systemDark =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
        // With no theme chosen the bars follow the system night mode.
        return selectedTheme()?.usesDarkPalette(systemDark) ?: systemDark
    }

    fun persistedTheme(): DesignTheme? =
        DesignThemePreferences.read(this)

    fun designCommitAttemptCount(): Int =
        commitAttempts.get()

    fun designCommitState(): DesignThemeCommitState =
        settingsStore.designCommitState.value

    fun shellUnlockAttemptCount(): Int =
        shellUnlockAttempts.get()

    companion object {
        private const val EXTRA_SCENARIO = "scenario"
        private const val EXTRA_THEME = "theme"
        private const val EXTRA_RESET = "reset"
        private val FIXTURE_ENDPOINT_ID = EndpointId("theme-fixture-endpoint")
        private val FIXTURE_SERVICE_ID = ServiceId("theme-fixture-radarr")
        internal val FIXTURE_ACTIVITY_NOW = Instant.parse("2026-08-01T04:00:00Z")
        private val FIXTURE_DOWNLOAD_COMPLETED_AT = Instant.parse("2026-08-01T00:00:00Z")

        @Volatile
        private var retainedSettingsStore: SharedPreferencesSettingsStore? = null
        private val commitAttempts = AtomicInteger()
        private val shellUnlockAttempts = AtomicInteger()
        private val activityRefreshAttempts = AtomicInteger()
        private val failNextCommit = AtomicBoolean()
        private val blockedCommit = AtomicReference<CompletableDeferred<Unit>?>()
        private val blockedPosterLoad = AtomicReference<CompletableDeferred<Unit>?>()
    }
}
