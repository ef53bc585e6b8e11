/*
 * Applies a background sync schedule together with the current unattended polling consent, then
 * turns the controller's result into a message for the user.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.calvelor.nzb720.features.automation.AutomationUpdateResult
import dev.calvelor.nzb720.features.automation.BackgroundSyncSchedule
import dev.calvelor.nzb720.features.settings.SettingsState

internal suspend fun integratedSettingsBackgroundSyncUpdate(
    graph: AppGraph,
    schedule: BackgroundSyncSchedule,
    state: State<SettingsState>,
    message: MutableState<String?>,
) {
    // Consent is read from the settings state when the call runs, so the controller gets the value
    // at that moment.
    val pollingAllowed = state.value.privacy.unattendedPollingAllowed
    val result = graph.automationController.update(schedule, pollingAllowed)
    // A failure shows its own safeMessage, and a consent refusal asks the user to confirm polling.
    message.value = when (result) {
        AutomationUpdateResult.Updated -> "Background schedule updated. Android may delay work during Doze."
        AutomationUpdateResult.PollingConsentRequired -> "Enable and confirm unattended polling first."
        is AutomationUpdateResult.Failed -> result.safeMessage
    }
}
