/*
 * Tests a service connection from the setup form. After a fixed pause, it builds a submission from
 * the form's state holders. If it gets one, it sends the draft and credentials to the app graph's
 * verifier and stores the outcome in testResult. This function only clears testing and never sets
 * it, so the caller raises that flag before launching it.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.settings.AuthenticationMode
import dev.calvelor.nzb720.features.settings.ConnectionDraftVerificationResult
import dev.calvelor.nzb720.features.settings.CredentialShape
import kotlinx.coroutines.delay

/**
 * Every parameter except graph, testResult and testing is passed unchanged, in the same order, to
 * validatedServiceSetupSubmission, so a new form field has to be added to both signatures.
 */
internal suspend fun runConnectionTest(
    graph: AppGraph,
    serviceId: String?,
    endpointId: String,
    debugPrefill: DebugServiceSetupPrefill?,
    kind: MutableState<ServiceKind?>,
    name: MutableState<String>,
    address: MutableState<String>,
    remoteAddressDraft: MutableState<String>,
    certificatePem: MutableState<String>,
    certificateFingerprint: MutableState<String>,
    remoteEndpointId: String,
    remoteCertificatePem: MutableState<String>,
    remoteCertificateFingerprint: MutableState<String>,
    wakeOnLanMacAddress: MutableState<String>,
    wakeOnLanFixedEndpoint: String,
    wakeOnLanBroadcastAddress: MutableState<String>,
    linkedRadarrId: MutableState<ServiceId?>,
    linkedSonarrId: MutableState<ServiceId?>,
    linkedRequired: Boolean,
    linkedTraktUsername: MutableState<String>,
    addressError: MutableState<String?>,
    remoteAddressError: MutableState<String?>,
    feedback: MutableState<SetupFeedback?>,
    shape: CredentialShape,
    username: MutableState<String>,
    password: MutableState<String>,
    apiKey: MutableState<String>,
    customHeaderName: MutableState<String>,
    customSecret: MutableState<String>,
    cookie: MutableState<String>,
    remoteUsername: MutableState<String>,
    remotePassword: MutableState<String>,
    remoteApiKey: MutableState<String>,
    remoteCustomHeaderName: MutableState<String>,
    remoteCustomSecret: MutableState<String>,
    remoteCookie: MutableState<String>,
    authenticationMode: MutableState<AuthenticationMode>,
    remoteExpanded: MutableState<Boolean>,
    tlsExpanded: MutableState<Boolean>,
    wakeOnLanExpanded: MutableState<Boolean>,
    testResult: MutableState<ConnectionDraftVerificationResult?>,
    testing: MutableState<Boolean>,
) {
    // The finally resets testing on every exit: a result, the early return, an exception, or
    // cancellation during the delay.
    try {
        // Suspends for 1200 ms before validating. The delay can be cancelled, and the finally
        // still runs if it is.
        delay(1200)
        val submission = validatedServiceSetupSubmission(
            serviceId,
            endpointId,
            debugPrefill,
            kind,
            name,
            address,
            remoteAddressDraft,
            certificatePem,
            certificateFingerprint,
                remoteEndpointId,
                remoteCertificatePem,
                remoteCertificateFingerprint,
            wakeOnLanMacAddress,
                wakeOnLanFixedEndpoint,
            wakeOnLanBroadcastAddress,
            linkedRadarrId,
            linkedSonarrId,
                linkedRequired,
            linkedTraktUsername,
            addressError,
                remoteAddressError,
            feedback,
            shape,
            username,
            password,
            apiKey,
                customHeaderName,
            customSecret,
                cookie,
                remoteUsername,
                remotePassword,
                remoteApiKey,
                remoteCustomHeaderName,
                remoteCustomSecret,
                remoteCookie,
                authenticationMode,
                remoteExpanded,
                tlsExpanded,
                wakeOnLanExpanded,
        )
        // A null submission becomes a Failed result. Feedback is read after validation ran, so any
        // message it holds is used instead of the generic prompt.
        if (submission == null) {
            testResult.value = ConnectionDraftVerificationResult.Failed(
                feedback.value?.safeMessage ?: "Complete the connection fields before testing.",
            )
            // Clearing feedback after copying it keeps the message from also showing as setup
            // feedback, and the return skips verification.
            feedback.value = null
            return
        }
        // The draft is first and the credential list is second. The verifier's result replaces any
        // earlier test result.
        testResult.value = graph.connectionDraftVerifier.verify(
            draft = submission.first,
            credentials = submission.second,
        )
    } finally {
        testing.value = false
    }
}
