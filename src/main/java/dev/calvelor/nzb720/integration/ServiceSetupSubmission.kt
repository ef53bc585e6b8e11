/*
 * Turns the service setup form's state into a validated service draft and the secret drafts for
 * its endpoints, and stops at the first failure. The checks run in a fixed order: kind, primary
 * endpoint, remote endpoint, required links, draft construction, optional sections, then each
 * endpoint's credentials. Each failure writes only one of addressError, remoteAddressError or
 * feedback and returns null, and no other form state is changed. The credential drafts hold secret
 * bytes and are closed if the authentication check rejects any group; otherwise they go to the
 * caller together with the draft.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.features.settings.AuthenticationGroupState
import dev.calvelor.nzb720.features.settings.AuthenticationMode
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.features.settings.CredentialDraft
import dev.calvelor.nzb720.features.settings.CredentialShape
import dev.calvelor.nzb720.features.settings.EndpointDraft
import dev.calvelor.nzb720.features.settings.EndpointValidation
import dev.calvelor.nzb720.features.settings.EndpointValidator
import dev.calvelor.nzb720.features.settings.OptionalConfigurationState
import dev.calvelor.nzb720.features.settings.OptionalSetupSectionState
import dev.calvelor.nzb720.features.settings.ReviewedCertificateDraft
import dev.calvelor.nzb720.features.settings.ServiceSetupDraft
import dev.calvelor.nzb720.features.settings.SetupFormValidation
import java.util.UUID

/**
 * Builds the draft and its credential drafts from the setup form, or returns null and leaves the
 * reason in [addressError], [remoteAddressError] or [feedback]. A test and a save both go through
 * here, so the tested draft is the one a save would store. An optional section counts as enabled
 * while it is expanded, which OptionalConfigurationState then holds against what it carries.
 */
internal fun validatedServiceSetupSubmission(
    serviceId: String?,
    endpointId: String,
    debugPrefill: DebugServiceSetupPrefill?,
    kind: MutableState<out ServiceKind?>,
    name: MutableState<String>,
    address: MutableState<String>,
    remoteAddress: MutableState<String>,
    certificatePem: MutableState<String>,
    certificateFingerprint: MutableState<String>,
    remoteEndpointId: String,
    remoteCertificatePem: MutableState<String>,
    remoteCertificateFingerprint: MutableState<String>,
    wakeMac: MutableState<String>,
    fixedEndpoint: String,
    wakeBroadcast: MutableState<String>,
    linkedRadarr: MutableState<ServiceId?>,
    linkedSonarr: MutableState<ServiceId?>,
    linksRequired: Boolean,
    traktUsername: MutableState<String>,
    addressError: MutableState<String?>,
    remoteAddressError: MutableState<String?>,
    feedback: MutableState<SetupFeedback?>,
    authenticationShape: CredentialShape,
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
): Pair<ServiceSetupDraft, List<CredentialDraft>>? {
    // Records the message as validation feedback and returns null. The Nothing? type lets `return
    // invalid(...)` be written anywhere, including inside the inline getOrElse and let lambdas,
    // and it leaves the whole function from there.
    fun invalid(message: String): Nothing? {
        feedback.value = SetupFeedback.Validation(message)
        return null
    }
    // With no kind chosen nothing else is checked, so an unset type is reported before any address
    // error.
    val selectedKind = kind.value ?: return invalid("Choose a service type.")
    // An edit keeps its given id, and a new service gets a random UUID. With a null serviceId, two
    // submissions of the same form therefore build drafts with different ids.
    val id = ServiceId(serviceId ?: UUID.randomUUID().toString())
    // A non-blank fixedEndpoint replaces whatever the user typed as the primary address. A
    // certificate is attached only when both its PEM and its fingerprint are filled.
    val primary = EndpointDraft(
        endpointId = EndpointId(endpointId),
        address = fixedEndpoint.ifBlank { address.value.trim() },
        reviewedCertificate = reviewedCertificate(certificatePem.value, certificateFingerprint.value),
    )
    // The validator also receives the service id. An invalid primary endpoint sets addressError,
    // not feedback.
    if (EndpointValidator.validate(primary, id) is EndpointValidation.Invalid) {
        addressError.value = "Enter a complete HTTPS service address and proxy path."
        return null
    }
    // A remote endpoint exists only when its field is non-empty after trimming and no fixed
    // endpoint is set, so any typed remote address is ignored when a fixed endpoint is present.
    // Example: "  " trims to empty, remote is null, and no remote credential group is built later.
    val remote = remoteAddress.value.trim().takeIf { it.isNotEmpty() && fixedEndpoint.isBlank() }?.let { remoteValue ->
        EndpointDraft(
            endpointId = EndpointId(remoteEndpointId),
            address = remoteValue,
            role = EndpointRole.REMOTE,
            reviewedCertificate = reviewedCertificate(remoteCertificatePem.value, remoteCertificateFingerprint.value),
        )
    }
    if (remote != null && EndpointValidator.validate(remote, id) is EndpointValidation.Invalid) {
        remoteAddressError.value = "Enter a complete HTTPS remote address and proxy path."
        return null
    }
    // Holds at most two links, Radarr before Sonarr. A choice that is not set contributes nothing.
    val links = listOfNotNull(
        linkedRadarr.value?.let { ConfiguredServiceLink(ConfiguredServiceLinkRole.RADARR, it) },
        linkedSonarr.value?.let { ConfiguredServiceLink(ConfiguredServiceLinkRole.SONARR, it) },
    )
    // When links are required, either one of them is enough.
    if (linksRequired && links.isEmpty()) return invalid("Link a configured Radarr or Sonarr service.")
    // Any exception thrown while the draft is built becomes validation feedback with that
    // exception's message, or a generic text when the message is null.
    val draft = runCatching {
        ServiceSetupDraft(
            serviceId = id,
            kind = selectedKind,
            displayName = name.value.trim().ifEmpty { null },
            endpoint = primary,
            fallbackEndpoints = listOfNotNull(remote),
            wakeOnLanMac = wakeMac.value.trim().ifEmpty { null },
            wakeOnLanBroadcast = wakeBroadcast.value.trim().ifEmpty { null },
            links = links,
            options = if (selectedKind == ServiceKind.TRAKT) {
                // Only a Trakt service carries options. Its username is stored even when it is
                // empty after trimming, and every other kind gets an empty map.
                mapOf(ServiceSetupDraft.TRAKT_USERNAME_OPTION to traktUsername.value.trim())
            } else {
                emptyMap()
            },
        )
    }.getOrElse { return invalid(it.message ?: "Review this connection draft.") }
    // Both arguments of each section take the same expanded flag. The remote endpoint built above
    // depends only on the address field, so collapsing the remote section does not remove it; this
    // check then judges the section against the draft.
    val optional = OptionalConfigurationState(
        remoteFallback = OptionalSetupSectionState(remoteExpanded.value, remoteExpanded.value),
        customTls = OptionalSetupSectionState(tlsExpanded.value, tlsExpanded.value),
        wakeOnLan = OptionalSetupSectionState(wakeOnLanExpanded.value, wakeOnLanExpanded.value),
    )
    (optional.validate(selectedKind, draft) as? SetupFormValidation.Invalid)?.let { return invalid(it.safeMessage) }
    // The remote origin takes its own credential, in the same shape as the primary one.
    val groups = runCatching {
        // The primary group uses a null endpoint id, and the remote group is keyed by the remote
        // endpoint's id. A null remote adds no group, and a group can be empty when its fields are
        // blank or the shape is NONE.
        listOfNotNull(
            credentialDrafts(
                authenticationShape, null, username.value, password.value, apiKey.value,
                customHeaderName.value, customSecret.value, cookie.value,
            ),
            remote?.let {
                credentialDrafts(
                    authenticationShape, it.endpointId, remoteUsername.value, remotePassword.value, remoteApiKey.value,
                    remoteCustomHeaderName.value, remoteCustomSecret.value, remoteCookie.value,
                )
            },
        )
    }.getOrElse { return invalid(it.message ?: "Review the credentials.") }
    // The caller receives the flattened list. The groups stay separate so that each endpoint's set
    // is validated on its own.
    val credentials = groups.flatten()
    // Every group is checked against the selected kind and the chosen authentication mode.
    val authentication = AuthenticationGroupState(selectedKind, authenticationMode.value)
    groups.forEach { group ->
        val validation = authentication.validate(group)
        if (validation is SetupFormValidation.Invalid) {
            // The first group that fails closes every credential draft, including those in groups
            // that already passed, before the message is reported.
            credentials.forEach(CredentialDraft::close)
            return invalid(validation.safeMessage)
        }
    }
    return draft to credentials
}

/** A reviewed certificate needs both the PEM and the fingerprint the user compared. */
private fun reviewedCertificate(pem: String, fingerprint: String): ReviewedCertificateDraft? =
    if (pem.isBlank() || fingerprint.isBlank()) null else ReviewedCertificateDraft(pem.trim(), fingerprint.trim())

/**
 * The credential drafts one endpoint's fields make for [shape]; blank fields make none, so a
 * missing required value fails the shape's validation. Trakt's client id goes as the API key and
 * its access token as the password.
 */
private fun credentialDrafts(
    shape: CredentialShape,
    endpointId: EndpointId?,
    username: String,
    password: String,
    apiKey: String,
    customHeaderName: String,
    customSecret: String,
    cookie: String,
): List<CredentialDraft> {
    // Trims the value and skips it when empty, so a blank field adds no draft. The secret is
    // stored as the UTF-8 bytes of the trimmed text and tagged with the endpoint id, which is null
    // for the primary endpoint.
    fun draft(purpose: SecretPurpose, value: String, headerName: String? = null) =
        value.trim().takeIf { it.isNotEmpty() }?.let { CredentialDraft(purpose, it.toByteArray(), headerName, endpointId) }
    return when (shape) {
        CredentialShape.API_KEY -> listOfNotNull(draft(SecretPurpose.API_KEY, apiKey))
        CredentialShape.TRAKT_OAUTH -> listOfNotNull(draft(SecretPurpose.API_KEY, apiKey), draft(SecretPurpose.PASSWORD, password))
        // Both basic shapes build the same drafts. Empty username and password fields give an
        // empty list.
        CredentialShape.USER_PASSWORD, CredentialShape.OPTIONAL_BASIC ->
            listOfNotNull(draft(SecretPurpose.USERNAME, username), draft(SecretPurpose.PASSWORD, password))
        CredentialShape.PASSWORD -> listOfNotNull(draft(SecretPurpose.PASSWORD, password))
        // The header name travels on the secret's draft, so a blank secret drops a typed header
        // name as well.
        CredentialShape.CUSTOM_HEADER -> listOfNotNull(draft(SecretPurpose.CUSTOM_HEADER, customSecret, customHeaderName.trim()))
        CredentialShape.COOKIE -> listOfNotNull(draft(SecretPurpose.COOKIE, cookie))
        // NONE ignores every field.
        CredentialShape.NONE -> emptyList()
    }
}
