/*
 * Builds the add-service form, with each field in its own remembered state and some seeded from a
 * prefill that is read from the graph once. The chosen kind drives the rest of the form. A fixed
 * endpoint hides the address, the remote fallback and Wake-on-LAN; the credential shape picks
 * which credential fields appear; Bazarr and Trakt add linked services. The screen computes
 * complete, then passes every state holder to ServiceSetupTestAndSaveActions, which tests and
 * saves with them. A successful save sets saved, and an effect turns that into onBack. Certificate
 * parsing and fingerprint checks are small pure helpers that return null or false on bad input
 * instead of throwing.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointCertificateReview
import dev.calvelor.nzb720.core.network.inspectEndpointCertificate
import dev.calvelor.nzb720.core.network.normalizeSha256Fingerprint
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.settings.AuthenticationField
import dev.calvelor.nzb720.features.settings.AuthenticationMode
import dev.calvelor.nzb720.features.settings.ConnectionDraftVerificationResult
import dev.calvelor.nzb720.features.settings.CredentialShape
import dev.calvelor.nzb720.features.settings.ToggleRow
import dev.calvelor.nzb720.features.settings.displayLabel
import dev.calvelor.nzb720.features.settings.fields
import dev.calvelor.nzb720.features.settings.fixedHttpsEndpoint
import dev.calvelor.nzb720.features.settings.shape
import java.util.UUID

/**
 * Adds a service: its kind, HTTPS address and credential, then the optional remote fallback,
 * reviewed certificate and Wake-on-LAN, and the links Bazarr and Trakt need. The test and the save
 * both go through [validatedServiceSetupSubmission]. A new service's secrets are only those typed
 * here, so the screen reveals nothing stored and does not use [requestUnlock].
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ServiceSetupScreen(
    graph: AppGraph,
    requestUnlock: (() -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    val design = Nzb720Design.current
    val scope = rememberCoroutineScope()
    // Keyed on graph, so the prefill is requested only once for each graph instance while the
    // screen stays composed; a null prefill leaves every field empty and no kind chosen.
    val prefill = remember(graph) { graph.consumeDebugServiceSetupPrefill() }
    // The id is created once per screen and both endpoint ids derive from it, for example
    // "x-primary" and "x-remote". That keeps the test and the save pointed at the same ids across
    // recompositions.
    val serviceId = remember { UUID.randomUUID().toString() }
    val endpointId = remember(serviceId) { "$serviceId-primary" }
    val remoteEndpointId = remember(serviceId) { "$serviceId-remote" }
    // A plain factory with no remember of its own: each use below sits inside remember, otherwise
    // every recomposition would create a fresh, empty state.
    fun text(initial: String = "") = mutableStateOf(initial)
    val kind = remember { mutableStateOf<ServiceKind?>(prefill?.kind) }
    val name = remember { text() }
    val address = remember { text(prefill?.address.orEmpty()) }
    val remoteAddress = remember { text() }
    val certificatePem = remember { text(prefill?.certificatePem.orEmpty()) }
    val certificateFingerprint = remember { text(prefill?.certificateFingerprint.orEmpty()) }
    val remoteCertificatePem = remember { text() }
    val remoteCertificateFingerprint = remember { text() }
    val wakeMac = remember { text() }
    val wakeBroadcast = remember { text() }
    // Links hold service ids or null; a Bazarr or Trakt service needs at least one of the two.
    val linkedRadarr = remember { mutableStateOf(prefill?.linkedRadarrServiceId) }
    val linkedSonarr = remember { mutableStateOf(prefill?.linkedSonarrServiceId) }
    val traktUsername = remember { text(prefill?.traktUsername.orEmpty()) }
    val addressError = remember { mutableStateOf<String?>(null) }
    val remoteAddressError = remember { mutableStateOf<String?>(null) }
    val feedback = remember { mutableStateOf<SetupFeedback?>(null) }
    val username = remember { text(prefill?.username.orEmpty()) }
    val password = remember { text(prefill?.password.orEmpty()) }
    val apiKey = remember { text(prefill?.apiKey.orEmpty()) }
    val customHeaderName = remember { text(prefill?.customHeaderName.orEmpty()) }
    val customSecret = remember { text(prefill?.customSecret.orEmpty()) }
    val cookie = remember { text(prefill?.cookie.orEmpty()) }
    val remoteUsername = remember { text() }
    val remotePassword = remember { text() }
    val remoteApiKey = remember { text() }
    val remoteCustomHeaderName = remember { text() }
    val remoteCustomSecret = remember { text() }
    val remoteCookie = remember { text() }
    val authenticationMode = remember { mutableStateOf(prefill?.authenticationMode ?: AuthenticationMode.SERVICE_DEFAULT) }
    val remoteExpanded = remember { mutableStateOf(false) }
    // The TLS section starts open only when the prefill carries a non-blank PEM, so a prefilled
    // certificate is visible.
    val tlsExpanded = remember { mutableStateOf(!prefill?.certificatePem.isNullOrBlank()) }
    val wakeOnLanExpanded = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<ConnectionDraftVerificationResult?>(null) }
    val testing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Collected so the linked-services chips follow the configured services as they change.
    val services = graph.configurationStore.services.collectAsState().value
    // A finished save leaves the screen as an effect of composition, on the main thread, whichever
    // thread the save's last step resumed on.
    val saved = remember { mutableStateOf(false) }
    // Keyed on saved, so the effect restarts when saved flips; the false value does nothing, and
    // onBack runs once when it becomes true.
    LaunchedEffect(saved.value) { if (saved.value) onBack() }

    val selected = kind.value
    // A non-null value means the kind always uses that HTTPS address, so no address, remote
    // fallback or Wake-on-LAN is asked for.
    val fixedEndpoint = selected?.fixedHttpsEndpoint()
    // With no kind chosen, the shape is NONE, which requires no fields.
    val shape = selected?.let { authenticationMode.value.shape(it) } ?: CredentialShape.NONE
    val linksRequired = selected in setOf(ServiceKind.BAZARR, ServiceKind.TRAKT)
    // Parsing reruns only when the PEM text changes, not on every recomposition.
    val primaryReview = remember(certificatePem.value) { reviewOf(certificatePem.value) }
    val remoteReview = remember(remoteCertificatePem.value) { reviewOf(remoteCertificatePem.value) }
    // Every condition must hold. For example, a Bazarr service with an address and the required
    // credentials stays incomplete until a Radarr or Sonarr chip is selected, and Trakt also needs
    // a non-blank username.
    val complete = selected != null &&
        (fixedEndpoint != null || address.value.isNotBlank()) &&
        requiredFieldsFilled(shape, username.value, password.value, apiKey.value, customHeaderName.value, customSecret.value, cookie.value) &&
        (!linksRequired || linkedRadarr.value != null || linkedSonarr.value != null) &&
        (selected != ServiceKind.TRAKT || traktUsername.value.isNotBlank())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag(ServiceSetupSemantics.SCREEN)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = design.pageHorizontalPadding, vertical = design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
    ) {
        NzbTextButton(onClick = onBack) { Text("Back") }
        NzbSectionHeading("Service type", text = "Choose what you are connecting.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
            // Picking a kind resets the authentication mode to the default and clears any test
            // result, so a result from the previous kind is never shown.
            ServiceKind.entries.forEach { candidate ->
                NzbChip(
                    label = candidate.displayLabel(),
                    selected = selected == candidate,
                    onClick = {
                        kind.value = candidate
                        authenticationMode.value = AuthenticationMode.SERVICE_DEFAULT
                        testResult.value = null
                    },
                    modifier = Modifier.testTag("service-setup-kind-${candidate.name.lowercase()}"),
                )
            }
        }
        // Until a kind is chosen, the form shows only the kind chips.
        if (selected == null) return@Column
        // The name is cut to 80 characters as it is typed.
        SetupTextField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = "Name (optional)",
        )
        if (fixedEndpoint == null) {
            // Input is cut to 512 characters, and any edit clears the address error so an old
            // error does not outlive the text it described.
            SetupTextField(
                value = address.value,
                onValueChange = {
                    address.value = it.take(512)
                    addressError.value = null
                },
                label = "HTTPS address",
                isError = addressError.value != null,
                supportingContent = { addressError.value?.let { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                modifier = Modifier.testTag(ServiceSetupSemantics.ADDRESS),
            )
        } else {
            // Fixed endpoints show the address they will use instead of an editable field.
            Text("Uses $fixedEndpoint", style = MaterialTheme.typography.bodyMedium)
        }
        NzbSectionHeading("Authentication")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
            // Changing the mode here keeps the current test result, unlike changing the kind. The
            // default-mode chip carries the NEXT_ACTION test tag.
            AuthenticationMode.entries.forEach { mode ->
                NzbChip(
                    label = mode.label,
                    selected = authenticationMode.value == mode,
                    onClick = { authenticationMode.value = mode },
                    modifier = if (mode == AuthenticationMode.SERVICE_DEFAULT) Modifier.testTag(ServiceSetupSemantics.NEXT_ACTION) else Modifier,
                )
            }
        }
        // An empty prefix marks these as the primary endpoint's fields, which gives them the
        // screen's test tags.
        AuthenticationFields(
            shape = shape,
            prefix = "",
            apiKey = apiKey.value,
            onApiKeyChange = { apiKey.value = it },
            username = username.value,
            onUsernameChange = { username.value = it },
            password = password.value,
            onPasswordChange = { password.value = it },
            customHeaderName = customHeaderName.value,
            onCustomHeaderNameChange = { customHeaderName.value = it.take(128) },
            customSecret = customSecret.value,
            onCustomSecretChange = { customSecret.value = it },
            cookie = cookie.value,
            onCookieChange = { cookie.value = it },
        )
        if (linksRequired) {
            NzbSectionHeading("Linked services", text = "${selected.displayLabel()} works through a configured Radarr or Sonarr.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                // Only configured Radarr and Sonarr services are offered. Each kind writes to its
                // own link state, so one of each can be linked at once, and tapping the selected
                // chip clears that link.
                services.filter { it.kind == ServiceKind.RADARR || it.kind == ServiceKind.SONARR }.forEach { target ->
                    val link = if (target.kind == ServiceKind.RADARR) linkedRadarr else linkedSonarr
                    NzbChip(
                        label = target.presentationName(),
                        selected = link.value == target.serviceId,
                        onClick = { link.value = if (link.value == target.serviceId) null else target.serviceId },
                        modifier = Modifier.testTag("service-setup-link-${target.serviceId.value}"),
                    )
                }
            }
        }
        // Trakt also needs the public username; it is cut to 80 characters.
        if (selected == ServiceKind.TRAKT) {
            SetupTextField(
                value = traktUsername.value,
                onValueChange = { traktUsername.value = it.take(80) },
                label = "Public Trakt username",
                modifier = Modifier.testTag("service-setup-trakt-username"),
            )
        }
        // The remote section reuses the primary shape, so it asks for the same kinds of
        // credential. RemoteAuthenticationSection returns a composable, which the trailing ()
        // invokes.
        if (fixedEndpoint == null) {
            SetupSectionToggle("Remote HTTPS fallback", remoteExpanded, "service-setup-remote-toggle")
            if (remoteExpanded.value) {
                RemoteAuthenticationSection(
                    shape, remoteAddress, remoteAddressError, remoteUsername, remotePassword, remoteApiKey,
                    remoteCustomHeaderName, remoteCustomSecret, remoteCookie,
                )()
            }
        }
        // Unlike the remote and Wake-on-LAN sections, the certificate section is offered for fixed
        // endpoints as well.
        SetupSectionToggle("Custom TLS certificate", tlsExpanded, "service-setup-tls-toggle")
        if (tlsExpanded.value) {
            // Whether each fingerprint matches is recomputed on every recomposition from the
            // remembered review and the typed text.
            CertificateSection(
                primaryReview, fingerprintMatches(primaryReview, certificateFingerprint.value),
                remoteReview, fingerprintMatches(remoteReview, remoteCertificateFingerprint.value),
                certificatePem, certificateFingerprint, remoteAddress, remoteCertificatePem, remoteCertificateFingerprint,
            )()
        }
        if (fixedEndpoint == null) {
            SetupSectionToggle("Wake-on-LAN", wakeOnLanExpanded, "service-setup-wol-toggle")
            if (wakeOnLanExpanded.value) {
                // The 17-character cap fits six hex pairs with five separators, for example
                // AA:BB:CC:DD:EE:FF.
                SetupTextField(
                    value = wakeMac.value,
                    onValueChange = { wakeMac.value = it.take(17) },
                    label = "MAC address",
                    modifier = Modifier.testTag("service-setup-wol-mac"),
                )
                // The 15-character cap fits the longest dotted IPv4 form, for example
                // 255.255.255.255.
                SetupTextField(
                    value = wakeBroadcast.value,
                    onValueChange = { wakeBroadcast.value = it.take(15) },
                    label = "IPv4 broadcast address",
                    modifier = Modifier.testTag("service-setup-wol-broadcast"),
                )
            }
        }
        // Compatible shows the version as success, Incompatible is partial, and Failed is an
        // error; the last two show only the result's safeMessage.
        testResult.value?.let { result ->
            val (kindOfResult, message) = when (result) {
                is ConnectionDraftVerificationResult.Compatible -> NzbFeedbackKind.SUCCESS to "Connected · version ${result.version}"
                is ConnectionDraftVerificationResult.Incompatible -> NzbFeedbackKind.PARTIAL to result.safeMessage
                is ConnectionDraftVerificationResult.Failed -> NzbFeedbackKind.ERROR to result.safeMessage
            }
            NzbBanner(kindOfResult, "Connection test", message, Modifier.testTag(ServiceSetupSemantics.TEST_RESULT))
        }
        // Persistence failures show as errors and every other feedback as partial; the message
        // joins safeMessage and followUp with a space.
        feedback.value?.let { current ->
            NzbBanner(
                if (current is SetupFeedback.Persistence) NzbFeedbackKind.ERROR else NzbFeedbackKind.PARTIAL,
                current.title,
                "${current.safeMessage} ${current.followUp}",
                Modifier.testTag(ServiceSetupSemantics.SAVE_ERROR),
            )
        }
        // The state holders, not their values, are passed, so the actions read the live form and
        // write testing, saving, testResult, feedback and the field errors back into it. The
        // returned composable is invoked at once.
        ServiceSetupTestAndSaveActions(
            complete, scope, fixedEndpoint.orEmpty(), linksRequired, shape, graph, { saved.value = true }, testing, saving, testResult,
            serviceId, endpointId, prefill, kind, name, address, remoteAddress, certificatePem, certificateFingerprint,
            remoteEndpointId, remoteCertificatePem, remoteCertificateFingerprint, wakeMac, wakeBroadcast, linkedRadarr,
            linkedSonarr, traktUsername, addressError, remoteAddressError, feedback, username, password, apiKey,
            customHeaderName, customSecret, cookie, remoteUsername, remotePassword, remoteApiKey, remoteCustomHeaderName,
            remoteCustomSecret, remoteCookie, authenticationMode, remoteExpanded, tlsExpanded, wakeOnLanExpanded,
        )()
    }
}

/** A text field of the setup form; secret fields hide what is typed. */
@Composable
internal fun SetupTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    secret: Boolean = false,
    singleLine: Boolean = true,
    supportingContent: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
) {
    // A secret field masks its text and switches the keyboard to Password, keeping the caller's
    // IME action through copy.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = isError,
        singleLine = singleLine,
        supportingText = supportingContent,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (secret) keyboardOptions.copy(keyboardType = KeyboardType.Password) else keyboardOptions,
    )
}

/**
 * The fields [shape] asks for, labelled with [prefix]; the primary endpoint's fields (no prefix)
 * carry the setup screen's test tags.
 */
@Composable
internal fun AuthenticationFields(
    shape: CredentialShape,
    prefix: String,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    customHeaderName: String,
    onCustomHeaderNameChange: (String) -> Unit,
    customSecret: String,
    onCustomSecretChange: (String) -> Unit,
    cookie: String,
    onCookieChange: (String) -> Unit,
) {
    // Only the unprefixed, primary fields get test tags, so remote fields never clash with them.
    fun tagged(tag: String) = if (prefix.isEmpty()) Modifier.testTag(tag) else Modifier
    // Several fields share one state: the API key and Trakt client id both edit apiKey, and the
    // password, optional Basic password and Trakt token all edit password.
    shape.fields().forEach { field ->
        val label = prefix + field.label
        when (field) {
            AuthenticationField.API_KEY, AuthenticationField.TRAKT_CLIENT_ID ->
                SetupTextField(apiKey, onApiKeyChange, label, tagged(ServiceSetupSemantics.API_KEY), secret = true)
            AuthenticationField.USERNAME, AuthenticationField.OPTIONAL_BASIC_USERNAME ->
                SetupTextField(username, onUsernameChange, label, tagged(ServiceSetupSemantics.USERNAME))
            AuthenticationField.PASSWORD, AuthenticationField.OPTIONAL_BASIC_PASSWORD, AuthenticationField.TRAKT_OAUTH_TOKEN ->
                SetupTextField(password, onPasswordChange, label, tagged(ServiceSetupSemantics.PASSWORD), secret = true)
            AuthenticationField.CUSTOM_HEADER_NAME -> SetupTextField(customHeaderName, onCustomHeaderNameChange, label)
            AuthenticationField.CUSTOM_HEADER_VALUE -> SetupTextField(customSecret, onCustomSecretChange, label, secret = true)
            AuthenticationField.COOKIE -> SetupTextField(cookie, onCookieChange, label, secret = true)
        }
    }
}

/**
 * One endpoint's certificate: the PEM, the fingerprint the user compared, and what the PEM holds
 * once it parses, with whether the fingerprint matches it.
 */
@Composable
internal fun CertificateConfiguration(
    title: String,
    certificatePem: String,
    onCertificatePemChange: (String) -> Unit,
    certificateFingerprint: String,
    onCertificateFingerprintChange: (String) -> Unit,
    certificateReview: EndpointCertificateReview?,
    certificateSelectionComplete: Boolean,
    imeAction: ImeAction,
    certificatePemTestTag: String? = null,
    certificateFingerprintTestTag: String? = null,
) {
    // The title keeps the primary and remote certificate blocks apart when both are shown.
    Text(title, style = MaterialTheme.typography.titleSmall)
    SetupTextField(
        value = certificatePem,
        onValueChange = onCertificatePemChange,
        label = "Certificate (PEM)",
        modifier = certificatePemTestTag?.let { Modifier.testTag(it) } ?: Modifier,
        singleLine = false,
    )
    SetupTextField(
        value = certificateFingerprint,
        onValueChange = onCertificateFingerprintChange,
        label = "Reviewed SHA-256 fingerprint",
        modifier = certificateFingerprintTestTag?.let { Modifier.testTag(it) } ?: Modifier,
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
    )
    // A parsed review shows the certificate's details and the match status. A PEM that does not
    // parse gets an error line, and a blank PEM shows nothing.
    if (certificateReview != null) {
        Text(
            "Subject ${certificateReview.subject}\nIssuer ${certificateReview.issuer}\n" +
                "Valid ${certificateReview.validFrom} to ${certificateReview.validUntil}\nSHA-256 ${certificateReview.sha256Fingerprint}",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            if (certificateSelectionComplete) "The fingerprint matches this certificate." else "Compare and enter this certificate's fingerprint.",
            color = if (certificateSelectionComplete) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    } else if (certificatePem.isNotBlank()) {
        Text("This is not one PEM certificate.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SetupSectionToggle(label: String, expanded: MutableState<Boolean>, tag: String) {
    // The Box carries the test tag, because ToggleRow is called here without a modifier.
    Box(Modifier.testTag(tag)) {
        ToggleRow(label, checked = expanded.value, onChange = { expanded.value = it })
    }
}

/**
 * A blank PEM returns null without parsing, and any exception from inspection also yields null.
 * The form then treats that input as not being a certificate.
 */
private fun reviewOf(pem: String): EndpointCertificateReview? =
    if (pem.isBlank()) null else runCatching { inspectEndpointCertificate(pem) }.getOrNull()

/**
 * Both fingerprints go through normalizeSha256Fingerprint before they are compared. A fingerprint
 * that cannot be normalized throws, which counts as no match, and so does the lack of a review.
 */
private fun fingerprintMatches(review: EndpointCertificateReview?, fingerprint: String): Boolean =
    review != null && runCatching { normalizeSha256Fingerprint(fingerprint) == review.sha256Fingerprint }.getOrDefault(false)

/** Whether the fields [shape] requires hold a value; optional Basic credentials require none. */
private fun requiredFieldsFilled(
    shape: CredentialShape,
    username: String,
    password: String,
    apiKey: String,
    customHeaderName: String,
    customSecret: String,
    cookie: String,
): Boolean =
    when (shape) {
        CredentialShape.API_KEY -> apiKey.isNotBlank()
        // Trakt OAuth needs apiKey and password because AuthenticationFields stores the client id
        // in apiKey and the OAuth token in password.
        CredentialShape.TRAKT_OAUTH -> apiKey.isNotBlank() && password.isNotBlank()
        CredentialShape.USER_PASSWORD -> username.isNotBlank() && password.isNotBlank()
        CredentialShape.PASSWORD -> password.isNotBlank()
        // Optional Basic and NONE are always satisfied, so leaving these fields blank never blocks
        // complete.
        CredentialShape.OPTIONAL_BASIC, CredentialShape.NONE -> true
        CredentialShape.CUSTOM_HEADER -> customHeaderName.isNotBlank() && customSecret.isNotBlank()
        CredentialShape.COOKIE -> cookie.isNotBlank()
    }
