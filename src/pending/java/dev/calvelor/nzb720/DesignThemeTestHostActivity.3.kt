package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore
import dev.calvelor.nzb720.integration.AppGraph
import dev.calvelor.nzb720.integration.DebugServiceSetupPrefill
import java.util.concurrent.atomic.AtomicInteger

internal class DesignThemeTestHostActivity : ComponentActivity() {
    private lateinit var settingsStore: SharedPreferencesSettingsStore
    private var shellGraph: AppGraph? = null
    private val retentionDialogOpen = mutableStateOf(false)
    private val retentionSheetOpen = mutableStateOf(false)
    private val retentionPosterLoads = AtomicInteger()

    /**
     * Both overlays are opened together so a test can check that each one's state survives on its
     * own.
     */
    fun openRetentionOverlays() {
        retentionSheetOpen.value = true
        retentionDialogOpen.value = true
    }

    fun dismissRetentionDialog() { retentionDialogOpen.value = false }
    fun dismissRetentionSheet() { retentionSheetOpen.value = false }
    fun retentionState(): Triple<Boolean, Boolean, Int> =
        Triple(retentionDialogOpen.value, retentionSheetOpen.value, retentionPosterLoads.get())

    fun installStateRetentionSetupDraft() {
        checkNotNull(shellGraph).installDebugServiceSetupPrefill(
            DebugServiceSetupPrefill(radarrBaseUrl = "https://retained.example/radarr", radarrApiKey = "retained-test-key"),
        )
    }

    fun focusServiceAddressOnNextSetup() {
        // Throws IllegalStateException unless a shell graph has been assigned; the prefill needs a
        // mounted graph.
        val graph = shellGraph ?: error("The real shell graph is not mounted")
        graph.installDebugServiceSetupPrefill(
            DebugServiceSetupPrefill(radarrBaseUrl = "https://", focusRadarrAddressOnOpen = true),
        )
    }

    suspend fun commitDesignThemeForTest(theme: DesignTheme): Result<Unit> =
        commitDesignTheme(theme)

    private suspend fun commitDesignTheme(theme: DesignTheme): Result<Unit> {
        // The attempt is counted before the store call, so failed commits are counted too.
        commitAttempts.incrementAndGet()
        return settingsStore.commitDesignTheme(theme)
    }

    private fun writeTheme(theme: DesignTheme) {
        val preferences = getSharedPreferences("nzb720.local.settings", MODE_PRIVATE)
        preferences.edit(commit = true) { putString("design_theme_id_v1", theme.persistedId) }
        // Reading the value back after a synchronous commit makes a failed write fail the test
        // setup here, instead of surfacing later as a wrong theme.
        check(preferences.getString("design_theme_id_v1", null) == theme.persistedId) {
            "Could not seed test-host design preference"
        }
    }

    private companion object {
        /**
         * Lives in the companion, so the count is shared across every instance of this activity
         * and survives activity recreation; it is never reset here.
         */
        val commitAttempts = AtomicInteger()
    }
}
