/*
 * Turns the global background-polling setting on or off. Enabling is refused unless some service
 * is enrolled, and disabling revokes every enrolled service first.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.calvelor.nzb720.features.automation.BackgroundSyncSchedule
import dev.calvelor.nzb720.features.settings.ConfiguredService

internal suspend fun applyPollingToggle(
    enabled: Boolean,
    graph: AppGraph,
    services: State<List<ConfiguredService>>,
    message: MutableState<String?>,
    schedule: State<BackgroundSyncSchedule>,
) {
    // The early return leaves the stored setting unchanged.
    if (enabled && services.value.none { it.unattendedPollingEnabled }) {
        message.value = "Enroll at least one service below before enabling background polling."
        return
    }
    if (!enabled) {
        services.value
            .filter { it.unattendedPollingEnabled }
            .forEach { enrolled -> graph.pollingCredentials.revoke(enrolled.serviceId) }
        // The background sync schedule is disabled before the privacy flag is written as false
        // below.
        graph.automationController.update(schedule.value.copy(enabled = false), unattendedPollingAllowed = true)
    }
    graph.settingsStore.update { current ->
        current.copy(privacy = current.privacy.copy(unattendedPollingAllowed = enabled))
    }
}
