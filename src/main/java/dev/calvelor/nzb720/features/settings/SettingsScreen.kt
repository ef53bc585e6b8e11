/*
 * Builds the settings screen as one lazy column, running from an optional banner through services,
 * appearance, dashboard, privacy, background sync, app lock, cache and the settings archive. The
 * design-theme save is the one exception to the callback pattern: its scope, target, success text
 * and failure text are remembered here and handed to the appearance item. Every other control
 * reports its choice through a callback. Selected rows are always derived from settings, so a
 * choice only shows as selected after the caller passes the updated state back in.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.features.automation.AutomationControls
import dev.calvelor.nzb720.features.automation.BackgroundSyncSchedule

/**
 * The More tab's settings list: services first, then appearance, dashboard, privacy and polling,
 * background sync, app lock, the cache and the settings archive. It holds only the design-theme save in progress; every
 * change goes out through its callback.
 */
@Composable
internal fun SettingsScreen(
    settings: SettingsState,
    services: List<ConfiguredService>,
    schedule: BackgroundSyncSchedule,
    message: String?,
    onAddService: () -> Unit,
    onEditService: (ConfiguredService) -> Unit,
    onDesignThemeChanged: suspend (DesignTheme) -> Result<Unit>,
    onThemeChanged: (ThemePreference) -> Unit,
    onDynamicColorChanged: (Boolean) -> Unit,
    onDashboardPreferencesChange: (DashboardPreferences) -> Unit,
    onNotificationPreviewChange: (NotificationPreview) -> Unit,
    onUnattendedPollingChange: (Boolean) -> Unit,
    onServicePollingChange: (ConfiguredService, Boolean) -> Unit,
    onScheduleRequested: (BackgroundSyncSchedule) -> Unit,
    onAppLockEnabledChange: (Boolean) -> Unit,
    onAppLockTimeoutChange: (Int) -> Unit,
    onLockApp: () -> Unit,
    onCacheSettingsChange: (CacheSettings) -> Unit,
    onClearCache: () -> Unit,
    onExportSettings: (CharArray) -> Unit,
    onImportSettings: (CharArray) -> Unit,
    modifier: Modifier = Modifier,
) {
    val design = Nzb720Design.current
    // Handed to the appearance item for the suspend design-theme callback. rememberCoroutineScope
    // cancels this scope when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The failure and success texts of the design-theme save, passed to the appearance item as
    // mutable state. They survive recomposition but not leaving the screen.
    val designFailure = remember { mutableStateOf<String?>(null) }
    val designSuccess = remember { mutableStateOf<String?>(null) }
    // Non-null while a design theme is being saved. The appearance item receives both this value
    // and whether it is non-null, the latter as its busy flag.
    val localDesignTarget = remember { mutableStateOf<DesignTheme?>(null) }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag(DesignTestTags.SETTINGS_SCROLL),
        contentPadding = PaddingValues(horizontal = design.pageHorizontalPadding, vertical = design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // The banner appears at the top of the list only while the caller passes a message.
        if (message != null) {
            item { NzbBanner(kind = NzbFeedbackKind.SUCCESS, title = "Settings", message = message, modifier = Modifier.testTag("settings-message")) }
        }
        item { with(ServicesItem(services, onEditService)) { Content() } }
        item {
            NzbButton(
                text = "Add service",
                onClick = onAddService,
                modifier = Modifier.fillMaxWidth().testTag("settings-add-service"),
                kind = NzbButtonKind.SECONDARY,
            )
        }
        item {
            SettingsAppearanceItem(
                localDesignTarget.value,
                settings,
                localDesignTarget.value != null,
                designFailure,
                designSuccess,
                scope,
                onDesignThemeChanged,
                localDesignTarget,
            )(this)
        }
        item { SettingsBrightnessItem(settings, onThemeChanged)(this) }
        item { SettingsDeviceAccentItem(settings, onDynamicColorChanged)(this) }
        // DashboardSection and PrivacySection are called directly in the list scope rather than
        // inside item, so each adds its own list entries.
        DashboardSection(settings, onDashboardPreferencesChange)
        PrivacySection(
            state = settings,
            onUnattendedPollingChanged = onUnattendedPollingChange,
            configuredServices = services,
            onNotificationPreviewChanged = onNotificationPreviewChange,
            onServicePollingChanged = onServicePollingChange,
        )
        // The background sync controls receive the privacy flag for unattended polling alongside
        // the current schedule.
        item { AutomationControls(schedule, settings.privacy.unattendedPollingAllowed, onScheduleRequested) }
        item {
            SettingsCard("App lock") {
                ToggleRow(
                    "Require device unlock",
                    checked = settings.appLock.enabled,
                    onChange = onAppLockEnabledChange,
                    supportingText = "Ask for the device credential when nzb720 opens or returns after the timeout.",
                )
                // Sorting puts the rows in ascending order whatever the order of the supported
                // set. A timeout of 0 is labelled as locking immediately, and any other value as
                // its seconds, e.g. 30 reads "After 30 seconds".
                AppLockSettings.SUPPORTED_TIMEOUT_SECONDS.sorted().forEach { seconds ->
                    ChoiceRow(
                        label = if (seconds == 0) "Lock immediately" else "After $seconds seconds",
                        selected = settings.appLock.timeoutSeconds == seconds,
                        onClick = { onAppLockTimeoutChange(seconds) },
                    )
                }
                // Lock now is only enabled while app lock is on.
                NzbButton(text = "Lock now", onClick = onLockApp, enabled = settings.appLock.enabled, kind = NzbButtonKind.QUIET)
            }
        }
        item {
            SettingsCard("Cache", supporting = "Encrypted local copies of what the screens show.") {
                // These choices are fixed, so if the stored maxAgeDays is not 7, 14 or 30, no age
                // row shows as selected. Each choice copies the current cache settings, so the
                // size limit is kept when the age changes.
                listOf(7, 14, 30).forEach { days ->
                    ChoiceRow(
                        label = "Keep $days days",
                        selected = settings.cache.maxAgeDays == days,
                        onClick = { onCacheSettingsChange(settings.cache.copy(maxAgeDays = days)) },
                    )
                }
                // The size limit follows the same pattern: choosing 256 keeps the stored age.
                listOf(128, 256, 512).forEach { megabytes ->
                    ChoiceRow(
                        label = "Up to $megabytes MB",
                        selected = settings.cache.maxSizeMegabytes == megabytes,
                        onClick = { onCacheSettingsChange(settings.cache.copy(maxSizeMegabytes = megabytes)) },
                    )
                }
                // Clearing goes straight to the callback, with no confirmation step here.
                NzbButton(text = "Clear encrypted cache", onClick = onClearCache, kind = NzbButtonKind.QUIET)
            }
        }
        item {
            // The password lives only in this item's remembered state, never in settings, and
            // export and import share it.
            val password = remember { mutableStateOf("") }
            SettingsCard("Settings archive", supporting = "Services and settings in one password-encrypted file.") {
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("Archive password") },
                    modifier = Modifier.fillMaxWidth().testTag("settings-archive-password"),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Both archive buttons stay disabled while the field is empty. Each press hands
                // its callback a new char array holding the current text.
                NzbButton(
                    text = "Export settings",
                    onClick = { onExportSettings(password.value.toCharArray()) },
                    enabled = password.value.isNotEmpty(),
                    kind = NzbButtonKind.QUIET,
                )
                NzbButton(
                    text = "Import settings",
                    onClick = { onImportSettings(password.value.toCharArray()) },
                    enabled = password.value.isNotEmpty(),
                    kind = NzbButtonKind.QUIET,
                )
            }
        }
    }
}
