/*
 * Places the privacy settings card in a lazy list as one item. It forwards state, the configured
 * services and all three change callbacks to PrivacySettingsCard by name.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.PrivacySection(
    state: SettingsState,
    onUnattendedPollingChanged: (Boolean) -> Unit,
    configuredServices: List<ConfiguredService>,
    onNotificationPreviewChanged: (NotificationPreview) -> Unit,
    onServicePollingChanged: (ConfiguredService, Boolean) -> Unit,
) = item {
    PrivacySettingsCard(
        state = state,
        onUnattendedPollingChanged = onUnattendedPollingChanged,
        configuredServices = configuredServices,
        onNotificationPreviewChanged = onNotificationPreviewChanged,
        onServicePollingChanged = onServicePollingChanged,
    )
}
