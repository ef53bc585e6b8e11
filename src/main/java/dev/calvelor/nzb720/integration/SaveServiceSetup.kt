/*
 * Saves a validated service setup through the app graph and reflects the outcome in form state. A
 * Saved result empties the entered credentials, wake-on-LAN addresses and certificate fields, then
 * calls onSaved. Invalid and Failed results turn their safe message into Validation or Persistence
 * feedback. Each branch lowers saving, which was raised before the suspending save.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.features.settings.CredentialDraft
import dev.calvelor.nzb720.features.settings.ServiceSetupDraft
import dev.calvelor.nzb720.features.settings.ServiceSetupResult

internal suspend fun saveServiceSetup(
    graph: AppGraph,
    submission: Pair<ServiceSetupDraft, List<CredentialDraft>>,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    feedback: MutableState<SetupFeedback?>,
    username: MutableState<String>,
    password: MutableState<String>,
    apiKey: MutableState<String>,
    customSecret: MutableState<String>,
    cookie: MutableState<String>,
    remoteUsername: MutableState<String>,
    remotePassword: MutableState<String>,
    remoteApiKey: MutableState<String>,
    remoteCustomHeaderName: MutableState<String>,
    remoteCustomSecret: MutableState<String>,
    remoteCookie: MutableState<String>,
    wakeOnLanMacAddress: MutableState<String>,
    wakeOnLanBroadcastAddress: MutableState<String>,
    certificatePem: MutableState<String>,
    certificateFingerprint: MutableState<String>,
    remoteCertificatePem: MutableState<String>,
    remoteCertificateFingerprint: MutableState<String>,
) {
    // Saving is raised and stale feedback cleared before the suspending call, so the form shows a
    // save in progress with no leftover message.
    saving.value = true
    feedback.value = null
    when (
        val result = graph.connectionSetup.save(
            draft = submission.first,
            credentials = submission.second,
        )
    ) {
        is ServiceSetupResult.Saved -> {
            // After a successful save, the entered secrets, remote credentials, wake-on-LAN
            // addresses and certificate texts are set to empty strings so they do not stay in the
            // form.
            username.value = ""
            password.value = ""
            apiKey.value = ""
            customSecret.value = ""
            cookie.value = ""
            remoteUsername.value = ""
            remotePassword.value = ""
            remoteApiKey.value = ""
            remoteCustomHeaderName.value = ""
            remoteCustomSecret.value = ""
            remoteCookie.value = ""
            wakeOnLanMacAddress.value = ""
            wakeOnLanBroadcastAddress.value = ""
            certificatePem.value = ""
            certificateFingerprint.value = ""
            remoteCertificatePem.value = ""
            remoteCertificateFingerprint.value = ""
            // Saving is lowered before onSaved runs, so the callback sees the form as idle.
            saving.value = false
            onSaved()
        }

        is ServiceSetupResult.Invalid -> {
            saving.value = false
            // Invalid maps to Validation feedback, while Failed below maps to Persistence, so the
            // form can tell a rejected draft from a failed save.
            feedback.value = SetupFeedback.Validation(result.safeMessage)
        }

        is ServiceSetupResult.Failed -> {
            saving.value = false
            feedback.value = SetupFeedback.Persistence(result.safeMessage)
        }
    }
}
