/*
 * Renders the test and save controls of the service setup screen from MutableState holders passed
 * into the constructor, reading them for display and handing them on to the work functions. The
 * invoke composable derives a busy flag and status texts from the testing and saving states. It
 * then shows a progress indicator, a Test connection button, an idle hint and a Save button.
 * Testing launches runConnectionTest in the given scope with every draft field. Saving first
 * builds a submission with validatedServiceSetupSubmission and launches saveServiceSetup only when
 * that returns non-null.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.features.settings.AuthenticationMode
import dev.calvelor.nzb720.features.settings.ConnectionDraftVerificationResult
import dev.calvelor.nzb720.features.settings.CredentialShape
import dev.calvelor.nzb720.features.shell.RouteRefreshClassification
import dev.calvelor.nzb720.features.shell.setRouteRefreshClassification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Test and save actions shown at the bottom of the service setup screen. */
internal class ServiceSetupTestAndSaveActions(
    val complete: Boolean,
    val scope: CoroutineScope,
    val fixedEndpoint: String,
    val linksRequired: Boolean,
    val authenticationShape: CredentialShape,
    val graph: AppGraph,
    val onSaved: () -> Unit,
    val testing: MutableState<Boolean>,
    val saving: MutableState<Boolean>,
    val testResult: MutableState<ConnectionDraftVerificationResult?>,
    val serviceId: String?,
    val endpointId: String,
    val debugPrefill: DebugServiceSetupPrefill?,
    val kind: MutableState<ServiceKind?>,
    val name: MutableState<String>,
    val address: MutableState<String>,
    val remoteAddress: MutableState<String>,
    val certificatePem: MutableState<String>,
    val certificateFingerprint: MutableState<String>,
    val remoteEndpointId: String,
    val remoteCertificatePem: MutableState<String>,
    val remoteCertificateFingerprint: MutableState<String>,
    val wakeMac: MutableState<String>,
    val wakeBroadcast: MutableState<String>,
    val linkedRadarr: MutableState<ServiceId?>,
    val linkedSonarr: MutableState<ServiceId?>,
    val traktUsername: MutableState<String>,
    val addressError: MutableState<String?>,
    val remoteAddressError: MutableState<String?>,
    val feedback: MutableState<SetupFeedback?>,
    val username: MutableState<String>,
    val password: MutableState<String>,
    val apiKey: MutableState<String>,
    val customHeaderName: MutableState<String>,
    val customSecret: MutableState<String>,
    val cookie: MutableState<String>,
    val remoteUsername: MutableState<String>,
    val remotePassword: MutableState<String>,
    val remoteApiKey: MutableState<String>,
    val remoteCustomHeaderName: MutableState<String>,
    val remoteCustomSecret: MutableState<String>,
    val remoteCookie: MutableState<String>,
    val authenticationMode: MutableState<AuthenticationMode>,
    val remoteExpanded: MutableState<Boolean>,
    val tlsExpanded: MutableState<Boolean>,
    val wakeOnLanExpanded: MutableState<Boolean>,
) {
    // Invoking the instance like a function emits the whole action block. Because it reads the
    // state values during composition, any change to testing, saving or testResult recomposes it.
    @Composable
    operator fun invoke() {
        // Busy means either job is running; the two flags are read separately, so both can be true
        // at once and the branches below decide which one wins.
        val serviceSetupBusy = testing.value || saving.value
        // The progress indicator appears only while busy, so it vanishes on the next recomposition
        // once both flags return to false.
        if (serviceSetupBusy) {
            // The label and the accessibility state both prefer testing over saving: with both
            // flags true, they read "Testing this connection" and "Testing".
            NzbProgress(
                label = if (testing.value) "Testing this connection" else "Saving encrypted connection",
                modifier = Modifier
                    .testTag("service-setup-test-progress")
                    .semantics {
                        // The stateDescription gives screen readers and UI tests a short status
                        // word separate from the visible label.
                        stateDescription = if (testing.value) "Testing" else "Saving"
                    },
            )
        }
        // The summary shown under the Test button follows the order testing, then saving, then a
        // fallback. With testing false and saving true it reads the saving message.
        val testSummary = when {
            // This branch is taken whenever testing is true, whatever the saving flag holds.
            testing.value -> "A connection test is in progress."
            // Only reached when testing is false, so this describes a save that is running without
            // a test.
            saving.value -> "The encrypted connection is being saved."
            else -> "Complete the required connection fields before testing."
        }
        // The Test button's enabled flag depends on complete alone; the testing and saving flags
        // change only its texts.
        NzbButton(
            text = "Test connection",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("service-setup-test-action")
                .semantics {
                    // Tags the button's semantics with the connection-test refresh classification
                    // value, exposing it through the semantics tree alongside the status below.
                    setRouteRefreshClassification(
                        RouteRefreshClassification.CONNECTION_TEST.semanticsValue,
                    )
                    // The accessibility state is checked in priority order. For example, with
                    // complete true, testing false and a stored result, it reads "Result
                    // available"; with complete false it reads the fields prompt.
                    stateDescription = when {
                        // A running test outranks every other status.
                        testing.value -> "Testing"
                        // A running save is reported here even though this is the Test button.
                        saving.value -> "Saving"
                        // Incomplete fields are reported only when neither job is running.
                        !complete -> "Complete required fields before testing"
                        // A non-null testResult means an earlier test finished. The click handler
                        // resets it to null before each new test, so this state drops back until
                        // the new result arrives.
                        testResult.value != null -> "Result available"
                        else -> "Ready"
                    }
                },
            enabled = complete,
            kind = NzbButtonKind.SECONDARY,
            onClick = {
                testing.value = true
                testResult.value = null
                scope.launch {
                    // Every draft field, error holder and feedback holder goes in as a
                    // MutableState, so the coroutine works on live shared state rather than
                    // copies. It also receives testing and testResult, the two states the click
                    // handler set just before launch.
                    runConnectionTest(
                        graph = graph,
                        serviceId = serviceId,
                        endpointId = endpointId,
                        debugPrefill = debugPrefill,
                        kind = kind,
                        name = name,
                        address = address,
                        remoteAddressDraft = remoteAddress,
                        certificatePem = certificatePem,
                        certificateFingerprint = certificateFingerprint,
                        remoteEndpointId = remoteEndpointId,
                        remoteCertificatePem = remoteCertificatePem,
                        remoteCertificateFingerprint = remoteCertificateFingerprint,
                        wakeOnLanMacAddress = wakeMac,
                        wakeOnLanFixedEndpoint = fixedEndpoint,
                        wakeOnLanBroadcastAddress = wakeBroadcast,
                        linkedRadarrId = linkedRadarr,
                        linkedSonarrId = linkedSonarr,
                        linkedRequired = linksRequired,
                        linkedTraktUsername = traktUsername,
                        addressError = addressError,
                        remoteAddressError = remoteAddressError,
                        feedback = feedback,
                        shape = authenticationShape,
                        username = username,
                        password = password,
                        apiKey = apiKey,
                        customHeaderName = customHeaderName,
                        customSecret = customSecret,
                        cookie = cookie,
                        remoteUsername = remoteUsername,
                        remotePassword = remotePassword,
                        remoteApiKey = remoteApiKey,
                        remoteCustomHeaderName = remoteCustomHeaderName,
                        remoteCustomSecret = remoteCustomSecret,
                        remoteCookie = remoteCookie,
                        authenticationMode = authenticationMode,
                        remoteExpanded = remoteExpanded,
                        tlsExpanded = tlsExpanded,
                        wakeOnLanExpanded = wakeOnLanExpanded,
                        testResult = testResult,
                        testing = testing,
                    )
                }
            },
            supportingText = testSummary,
        )
        // The explanatory hint is hidden while any job runs, taking the place of the progress
        // indicator shown above.
        if (!serviceSetupBusy) {
            // This text carries the same test tag as the progress indicator. The two are never
            // shown together because they sit on opposite sides of the busy check.
            Text(
                text = "Testing is recommended but optional. A failed test never saves this connection, and offline configurations can still be saved.",
                modifier = Modifier
                    .testTag("service-setup-test-progress")
                    .semantics {
                        // Reports "Testing completed" once a result is stored and "Not started"
                        // otherwise, based only on whether testResult is null.
                        stateDescription = if (testResult.value != null) {
                            "Testing completed"
                        } else {
                            "Not started"
                        }
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The Save button's summary checks saving before testing, the reverse of the Test button.
        // With both true, this one reads the saving message.
        val saveSummary = when {
            // A running save takes priority here.
            saving.value -> "The encrypted connection is being saved."
            // A running test tells the user to wait, though the button's enabled flag still
            // depends only on complete.
            testing.value -> "Wait for the connection test to finish."
            else -> "Complete the required connection fields before saving."
        }
        // Save is the primary button. Like Test, it is enabled by complete alone.
        NzbButton(
            text = "Save encrypted connection",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("service-setup-save-action")
                .semantics {
                    // The status order saving, testing, incomplete, ready mirrors the summary
                    // above. Unlike the Test button, it has no result-available case.
                    stateDescription = when {
                        // With saving and testing both true, the Save button reports "Saving"
                        // while the Test button reports "Testing".
                        saving.value -> "Saving"
                        // Reached only when no save is running.
                        testing.value -> "Testing"
                        // Incomplete fields are reported only when neither job is running.
                        !complete -> "Complete required fields before saving"
                        else -> "Ready"
                    }
                },
            enabled = complete,
            kind = NzbButtonKind.PRIMARY,
            onClick = {
                val submission = validatedServiceSetupSubmission(
                    serviceId = serviceId,
                    endpointId = endpointId,
                    debugPrefill = debugPrefill,
                    kind = kind,
                    name = name,
                    address = address,
                    remoteAddress = remoteAddress,
                    certificatePem = certificatePem,
                    certificateFingerprint = certificateFingerprint,
                    remoteEndpointId = remoteEndpointId,
                    remoteCertificatePem = remoteCertificatePem,
                    remoteCertificateFingerprint = remoteCertificateFingerprint,
                    wakeMac = wakeMac,
                    fixedEndpoint = fixedEndpoint,
                    wakeBroadcast = wakeBroadcast,
                    linkedRadarr = linkedRadarr,
                    linkedSonarr = linkedSonarr,
                    linksRequired = linksRequired,
                    traktUsername = traktUsername,
                    addressError = addressError,
                    remoteAddressError = remoteAddressError,
                    feedback = feedback,
                    authenticationShape = authenticationShape,
                    username = username,
                    password = password,
                    apiKey = apiKey,
                    customHeaderName = customHeaderName,
                    customSecret = customSecret,
                    cookie = cookie,
                    remoteUsername = remoteUsername,
                    remotePassword = remotePassword,
                    remoteApiKey = remoteApiKey,
                    remoteCustomHeaderName = remoteCustomHeaderName,
                    remoteCustomSecret = remoteCustomSecret,
                    remoteCookie = remoteCookie,
                    authenticationMode = authenticationMode,
                    remoteExpanded = remoteExpanded,
                    tlsExpanded = tlsExpanded,
                    wakeOnLanExpanded = wakeOnLanExpanded,
                )
                if (submission != null) {
                    // The save runs in a coroutine in the supplied scope only for a non-null
                    // submission. A null result launches nothing. Unlike the test path, this
                    // handler does not set the saving flag itself; saveServiceSetup receives the
                    // saving state instead.
                    scope.launch {
                        // The built submission carries the validated draft. The credential,
                        // wake-on-LAN and certificate states are passed again separately along
                        // with saving, feedback and onSaved.
                        saveServiceSetup(
                            graph = graph,
                            submission = submission,
                            onSaved = onSaved,
                            saving = saving,
                            feedback = feedback,
                            username = username,
                            password = password,
                            apiKey = apiKey,
                            customSecret = customSecret,
                            cookie = cookie,
                            remoteUsername = remoteUsername,
                            remotePassword = remotePassword,
                            remoteApiKey = remoteApiKey,
                            remoteCustomHeaderName = remoteCustomHeaderName,
                            remoteCustomSecret = remoteCustomSecret,
                            remoteCookie = remoteCookie,
                            wakeOnLanMacAddress = wakeMac,
                            wakeOnLanBroadcastAddress = wakeBroadcast,
                            certificatePem = certificatePem,
                            certificateFingerprint = certificateFingerprint,
                            remoteCertificatePem = remoteCertificatePem,
                            remoteCertificateFingerprint = remoteCertificateFingerprint,
                        )
                    }
                }
            },
            supportingText = saveSummary,
        )
    }

}
