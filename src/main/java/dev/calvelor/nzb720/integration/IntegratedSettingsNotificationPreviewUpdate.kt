/*
 * Sets the notification preview choice inside the privacy settings, copying the current privacy
 * value so its other fields stay unchanged.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.NotificationPreview

internal suspend fun integratedSettingsNotificationPreviewUpdate(
    graph: AppGraph,
    preview: NotificationPreview,
) {
    graph.settingsStore.update { current ->
        current.copy(privacy = current.privacy.copy(notificationPreview = preview))
    }
}
