/*
 * Builds the settings screen of the More tab and routes each of its callbacks to the graph's
 * stores and helpers, mostly inside coroutines on one remembered scope. Settings, services and the
 * automation schedule are collected as state, so the screen redraws whenever any of those stores
 * changes. A local message holder carries the outcome text of polling, scheduling, cache and
 * archive operations back to the screen. Export and import of the settings archive run in three
 * steps: unlock, then store the password and grant transfer authorization, then open the document
 * picker, whose result runs the transfer.
 */
package dev.calvelor.nzb720.integration

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.SettingsScreen
import kotlinx.coroutines.launch

/**
 * The More tab: the settings screen over the app graph's stores. Enrolling a service for polling
 * makes device-bound polling copies of its secrets, so it waits for [requestAdvancedSecurityUnlock];
 * revoking does not.
 */
@Composable
internal fun IntegratedSettingsRoute(
    graph: AppGraph,
    onSetup: () -> Unit,
    onServiceClick: (ConfiguredService) -> Unit,
    requestAdvancedSecurityUnlock: (() -> Unit) -> Unit,
    onLockApp: () -> Unit,
) {
    // Coroutines launched from the callbacks belong to this composition, so they are cancelled
    // when the route leaves it.
    val scope = rememberCoroutineScope()
    val state = graph.settingsStore.settings.collectAsState()
    val services = graph.configurationStore.services.collectAsState()
    val schedule = graph.automationScheduleStore.schedule.collectAsState()
    val message = remember { mutableStateOf<String?>(null) }
    // The result is ignored. The launcher is only handed on to applyPollingOperation.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The settings archive: the password waits here while the document picker is open.
    val resolver = LocalContext.current.contentResolver
    val archivePassword = remember { mutableStateOf<CharArray?>(null) }
    // Takes the password out and clears the holder first, so each stored password serves at most
    // one picker result. A cancelled picker returns a null document: the password is still cleared
    // and no transfer starts.
    val transferArchive = { document: android.net.Uri?, export: Boolean ->
        val password = archivePassword.value.also { archivePassword.value = null }
        if (document != null && password != null) {
            // The text the transfer returns becomes the screen message.
            scope.launch { message.value = transferSettingsArchive(graph, resolver, document, export, password) }
        }
    }
    // Export proposes a new binary document, and import accepts a document of any type. Both
    // results go through the same transfer lambda, with the export flag set for each.
    val exportArchive = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { transferArchive(it, true) }
    val importArchive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { transferArchive(it, false) }
    // Preference callbacks launch on the scope, except the design theme, which is committed
    // directly inside its callback.
    SettingsScreen(
        settings = state.value,
        services = services.value,
        schedule = schedule.value,
        message = message.value,
        onAddService = onSetup,
        onEditService = onServiceClick,
        onDesignThemeChanged = { theme -> graph.settingsStore.commitDesignTheme(theme) },
        onThemeChanged = { preference -> scope.launch { integratedSettingsThemeUpdate(graph, preference) } },
        onDynamicColorChanged = { enabled -> scope.launch { graph.settingsStore.update { it.copy(dynamicColor = enabled) } } },
        onDashboardPreferencesChange = { preferences -> scope.launch { integratedSettingsDashboardUpdate(graph, preferences) } },
        onNotificationPreviewChange = { preview -> scope.launch { integratedSettingsNotificationPreviewUpdate(graph, preview) } },
        onUnattendedPollingChange = { enabled -> scope.launch { applyPollingToggle(enabled, graph, services, message, schedule) } },
        onServicePollingChange = { service, enabled ->
            val apply = { scope.launch { applyPollingOperation(enabled, graph, service, notificationPermission, message) }; Unit }
            if (enabled) requestAdvancedSecurityUnlock(apply) else apply()
        },
        onScheduleRequested = { requested -> scope.launch { integratedSettingsBackgroundSyncUpdate(graph, requested, state, message) } },
        onAppLockEnabledChange = { enabled -> scope.launch { integratedSettingsAppLockEnabled(graph, enabled) } },
        onAppLockTimeoutChange = { seconds -> scope.launch { integratedSettingsAppLockTimeout(graph, seconds) } },
        onLockApp = onLockApp,
        onCacheSettingsChange = { settings -> scope.launch { applyCacheLimits(graph, settings, message) } },
        onClearCache = { scope.launch { clearCacheAndReport(graph, message) } },
        onExportSettings = { password ->
            requestAdvancedSecurityUnlock {
                // The password is stored and authorization granted before the picker opens,
                // because the picker's result reads the password. In the reverse order, the result
                // would find no password and start no transfer.
                archivePassword.value = password
                graph.grantSettingsTransferAuthorization()
                exportArchive.launch("nzb720-settings.bin")
            }
        },
        onImportSettings = { password ->
            requestAdvancedSecurityUnlock {
                // Import follows the same order as export: password first, then authorization,
                // then the picker.
                archivePassword.value = password
                graph.grantSettingsTransferAuthorization()
                importArchive.launch(arrayOf("*/*"))
            }
        },
    )
}

/** Says what clearing the encrypted cache reclaimed. */
internal fun clearCacheResultCopy(reclaimedBytes: Int): String =
    if (reclaimedBytes == 0) "The encrypted cache was already empty." else "Encrypted cache cleared; $reclaimedBytes bytes reclaimed."
