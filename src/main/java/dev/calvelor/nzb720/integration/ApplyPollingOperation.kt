/*
 * Enrolls or revokes background polling for one service and reports the outcome through the
 * message state. It then keeps the global unattended-polling privacy flag in step with that
 * outcome.
 */
package dev.calvelor.nzb720.integration

import android.Manifest
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.PollingEnrollmentResult

internal suspend fun applyPollingOperation(
    enabled: Boolean,
    graph: AppGraph,
    service: ConfiguredService,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    message: MutableState<String?>,
) {
    val result =
        if (enabled) graph.pollingCredentials.enroll(service.serviceId) else graph.pollingCredentials.revoke(service.serviceId)
    message.value = when (result) {
        PollingEnrollmentResult.Enrolled ->
            "${service.displayName} is enrolled for local background polling."

        PollingEnrollmentResult.Revoked ->
            "Background polling was revoked for ${service.displayName}."

        is PollingEnrollmentResult.Failed -> result.safeMessage
    }

    // Only a successful enrollment turns the global flag on; a Failed result leaves settings
    // untouched.
    if (result == PollingEnrollmentResult.Enrolled) {
        graph.settingsStore.update { current ->
            current.copy(privacy = current.privacy.copy(unattendedPollingAllowed = true))
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // releases skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    } else if (result == PollingEnrollmentResult.Revoked) {
        // After a revoke, the flag is cleared only if no stored service still has polling enabled.
        // For example, revoking one of two enrolled services keeps it on.
        val anyRemaining = graph.configurationStore.list().any { it.unattendedPollingEnabled }
        if (!anyRemaining) {
            graph.settingsStore.update { current ->
                current.copy(privacy = current.privacy.copy(unattendedPollingAllowed = false))
            }
        }
    }
}
