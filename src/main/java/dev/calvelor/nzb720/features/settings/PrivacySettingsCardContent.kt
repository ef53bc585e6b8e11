/*
 * Renders the privacy card in two parts: a single choice of notification detail, then background
 * polling toggles. The selected choice and the master toggle come from state.privacy. Each service
 * toggle reads its own unattendedPollingEnabled flag from configuredServices. Taps only call the
 * callbacks, so switches and selections move only after the caller supplies new state or a new
 * service list.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbRule
import dev.calvelor.nzb720.core.ui.NzbSectionHeading

@Composable internal fun PrivacySettingsCard(state: SettingsState, onUnattendedPollingChanged: (Boolean) -> Unit, configuredServices: List<ConfiguredService>, onNotificationPreviewChanged: (NotificationPreview) -> Unit, onServicePollingChanged: (ConfiguredService, Boolean) -> Unit) = SettingsCard("Privacy") {
    Text("All networking is direct to services you configure. Polling remains off until you opt in.")
    NzbSectionHeading("Notification detail", text = "Media titles, paths, hosts, and server messages never appear in notifications.")
    // There is one ChoiceRow per enum entry. The when has no else branch, so a new
    // NotificationPreview entry will not compile until it is given a label here.
    NotificationPreview.entries.forEach { preview ->
        ChoiceRow(
            label = when (preview) {
                NotificationPreview.GENERIC -> "Generic notification text"
                NotificationPreview.COUNT_ONLY -> "Count-only notification text"
            },
            selected = state.privacy.notificationPreview == preview,
            onClick = { onNotificationPreviewChanged(preview) },
        )
    }
    NzbRule()
    NzbSectionHeading("Background polling", text = "Local Android jobs only. Android may defer work during Doze.")
    // The per-service rows below are drawn whatever this master toggle's value is.
    ToggleRow(
        "Allow unattended polling",
        checked = state.privacy.unattendedPollingAllowed,
        onChange = onUnattendedPollingChanged,
        supportingText = "Uses only the services enrolled below.",
    )
    // The supporting text follows each service's current flag: enabled rows describe revoking, and
    // disabled rows describe what enrolling requires.
    configuredServices.forEach { service ->
        ToggleRow(
            "Poll ${service.displayName} in background",
            checked = service.unattendedPollingEnabled,
            onChange = { enabled -> onServicePollingChanged(service, enabled) },
            supportingText = if (service.unattendedPollingEnabled) {
                "Dedicated endpoint-bound polling copies are enrolled; tap to revoke."
            } else {
                "Requires device authentication and creates dedicated local polling copies."
            },
        )
    }
}
