/*
 * Checks a drafted service connection by building a throwaway ConfiguredService and running a real
 * connection test against it, without persisting anything. verify first reads the existing
 * services, then validateDraft checks endpoint shape, service-specific rules, links, Wake-on-LAN
 * and credential bindings. Reviewed certificates go into an ephemeral TLS trust store, endpoints
 * are reordered by role, and credentials are copied into an ephemeral vault. The adapter factory
 * then builds an adapter from these, and ConnectionTester's outcome is mapped to a draft result.
 * Every stage reports failure as a Failed message rather than throwing, and the finally block
 * always closes the drafts, vault and trust store.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointScopedTlsConfiguration
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.WakeOnLan
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding

import java.util.concurrent.CancellationException

/**
 * configuredServices is invoked once per verify call, and its result is used only to check that
 * link targets exist and match.
 */
internal class ConnectionDraftVerifier(
    private val adapterFactory: ConnectionDraftAdapterFactory,
    private val configuredServices: suspend () -> List<ConfiguredService>,
    private val connectionTester: ConnectionTester = ConnectionTester(),
) : ConnectionDraftVerification {
    /**
     * Only cancellation escapes this method; every other failure becomes a Failed result with a
     * fixed message. The finally block closes the caller's credential drafts, so they cannot be
     * reused after this returns.
     */
    override suspend fun verify(
        draft: ServiceSetupDraft,
        credentials: List<CredentialDraft>,
    ): ConnectionDraftVerificationResult {
        // A fresh vault and trust store per call keep secrets and reviewed certificates from one
        // test out of any later test.
        val vault = EphemeralCredentialVault()
        val tls = EphemeralEndpointTrusts()
        try {
            val existing = try {
                configuredServices()
            } catch (exception: CancellationException) {
                // Cancellation must keep propagating, or the catch-all below would turn a
                // cancelled coroutine into a Failed result.
                throw exception
            } catch (_: Exception) {
                return ConnectionDraftVerificationResult.Failed(
                    "Could not read local service configuration for this test.",
                )
            }
            val validation = validateDraft(draft, credentials, existing)
            if (validation is DraftValidation.Invalid) {
                return ConnectionDraftVerificationResult.Failed(validation.safeMessage)
            }
            // The cast cannot fail because Invalid already returned, and DraftValidation has only
            // these two variants.
            val endpoints = (validation as DraftValidation.Valid).endpoints
            // Validated endpoints keep the order of the authored drafts, so they pair up one to one.
            val withFingerprintsReviewed = try {
                (listOf(draft.endpoint) + draft.fallbackEndpoints).zip(endpoints) { authored, endpoint ->
                    authored.reviewedCertificate?.let { certificate ->
                        endpoint.copy(
                            trustRecordId = tls.add(
                                endpointId = endpoint.endpointId,
                                draft = certificate,
                            ),
                        )
                    } ?: endpoint
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                return ConnectionDraftVerificationResult.Failed(
                    "The certificate or reviewed SHA-256 fingerprint is invalid.",
                )
            }
            // Role order, not authored order, decides the primary: LOCAL sorts first, then
            // PRIMARY, then REMOTE, so a drafted local endpoint becomes the service endpoint and
            // the rest go to fallbackEndpoints.
            val orderedEndpoints = withFingerprintsReviewed
                .sortedBy { endpoint -> endpointRoleOrder(endpoint.role) }
            // Credentials live only in the temporary vault for the duration of this test.
            val temporaryCredentials = credentials.map { credential ->
                val endpointId = credential.endpointId ?: draft.endpoint.endpointId
                val handle = credential.useBytes { bytes ->
                    vault.put(
                        binding = VaultBinding(
                            serviceId = draft.serviceId,
                            endpointId = endpointId,
                            purpose = credential.purpose,
                        ),
                        secret = bytes,
                        access = VaultAccess.OPERATIONAL_SERVICE,
                    )
                }
                // The vault id serves as both vault id and credential handle for this temporary
                // service.
                StoredCredential(
                    purpose = credential.purpose,
                    vaultId = handle,
                    handle = CredentialHandle(handle.value),
                    endpointId = endpointId,
                    sourcePurpose = credential.purpose,
                    headerName = credential.headerName,
                )
            }
            // orderedEndpoints is never empty because validation accepts one to three endpoints.
            // For example, drafts [PRIMARY, LOCAL] give endpoint LOCAL and fallbackEndpoints
            // [PRIMARY].
            val service = ConfiguredService(
                serviceId = draft.serviceId,
                kind = draft.kind,
                displayName = draft.effectiveDisplayName,
                endpoint = orderedEndpoints.first(),
                credentials = temporaryCredentials,
                wakeOnLanMac = draft.wakeOnLanMac?.trim()?.ifBlank { null },
                wakeOnLanBroadcast = draft.wakeOnLanBroadcast?.trim()?.ifBlank { null },
                fallbackEndpoints = orderedEndpoints.drop(1),
                links = draft.links,
                options = draft.options,
            )
            val adapter = try {
                adapterFactory.create(
                    configuration = service,
                    vault = vault,
                    tls = EndpointScopedTlsConfiguration(tls.records()),
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                return ConnectionDraftVerificationResult.Failed(
                    "Could not prepare this service for a connection test.",
                )
            }
            // The test runs only after the adapter is created. Exceptions thrown during the test
            // fall through to the outer catch.
            return connectionTester.test(
                adapter = adapter,
                service = service,
            ).toDraftVerificationResult()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Any failure not caught by a stage-specific handler, including one from the
            // connection test, is turned into a message by HttpFailureMapper.
            return ConnectionDraftVerificationResult.Failed(HttpFailureMapper.exception(exception))
        } finally {
            // This runs on every exit path, including early returns and rethrown cancellation, so
            // secrets and trust records do not outlive the test.
            credentials.forEach { credential -> credential.close() }
            vault.close()
            tls.close()
        }
    }

    /**
     * The checks run in a fixed order, and the first one that fails decides the message returned.
     */
    private fun validateDraft(
        draft: ServiceSetupDraft,
        credentials: List<CredentialDraft>,
        existing: List<ConfiguredService>,
    ): DraftValidation {
        val endpointDrafts = listOf(draft.endpoint) + draft.fallbackEndpoints
        // The list always holds draft.endpoint, so only the upper bound of three can fail. IDs
        // ["a", "a"] give one distinct value for two drafts and are rejected.
        if (endpointDrafts.size !in 1..3 ||
            endpointDrafts.map { endpoint -> endpoint.endpointId }.distinct().size != endpointDrafts.size
        ) {
            return DraftValidation.Invalid("Configure at most one primary, local, and remote endpoint with distinct IDs.")
        }
        // map is inline, so the return exits validateDraft at the first invalid endpoint.
        val endpoints = endpointDrafts.map { endpoint ->
            when (val validation = EndpointValidator.validate(endpoint, draft.serviceId)) {
                is EndpointValidation.Invalid -> return DraftValidation.Invalid(validation.safeMessage)
                is EndpointValidation.Valid -> validation.endpoint
            }
        }
        // Each origin and base path pair must be unique, and no role may repeat, so three
        // endpoints use LOCAL, PRIMARY and REMOTE exactly once.
        if (endpoints.map { endpoint -> endpoint.origin to endpoint.basePath }.distinct().size != endpoints.size ||
            endpoints.groupingBy { endpoint -> endpoint.role }.eachCount().values.any { count -> count > 1 }
        ) {
            return DraftValidation.Invalid("Endpoint roles and addresses must be unique for this service.")
        }
        validateServiceSpecificDraft(draft, endpoints)?.let { reason ->
            return DraftValidation.Invalid(reason)
        }
        val byId = existing.associateBy { service -> service.serviceId }
        // Every link target must be an existing service. RADARR and SONARR link roles must also
        // point to a service of the same kind; for other roles only existence is checked.
        val invalidLink = draft.links.any { link ->
            val target = byId[link.targetServiceId]
            target == null ||
                (link.role == ConfiguredServiceLinkRole.RADARR && target.kind != ServiceKind.RADARR) ||
                (link.role == ConfiguredServiceLinkRole.SONARR && target.kind != ServiceKind.SONARR)
        }
        // Only Bazarr and Trakt take links, and they need at least one.
        if (invalidLink || (
                draft.links.isNotEmpty()
                    && draft.kind !in setOf(ServiceKind.BAZARR, ServiceKind.TRAKT)
                )
            || (draft.kind in setOf(ServiceKind.BAZARR, ServiceKind.TRAKT) && draft.links.isEmpty())
        ) {
            return DraftValidation.Invalid("Service links must target an explicitly configured matching Arr service.")
        }
        val wakeMac = draft.wakeOnLanMac?.trim()?.ifBlank { null }
        val wakeBroadcast = draft.wakeOnLanBroadcast?.trim()?.ifBlank { null }
        // This parses as (wakeMac == null) == (wakeBroadcast == null), so both values must be
        // present or both absent. The WakeOnLan calls signal a bad value by throwing, which
        // runCatching turns into a failure; when both are null, the check passes.
        val wakeValid = wakeMac == null == (wakeBroadcast == null) && runCatching {
            wakeMac?.let(WakeOnLan::magicPacket)
            wakeBroadcast?.let(WakeOnLan::validateBroadcast)
        }.isSuccess
        if (!wakeValid) {
            return DraftValidation.Invalid("Wake-on-LAN requires a valid MAC and IPv4 broadcast address together.")
        }
        val endpointIds = endpoints.map { endpoint -> endpoint.endpointId }.toSet()
        // A credential without an endpointId binds to the primary draft endpoint, the same default
        // verify uses when storing it. Two credentials with the same purpose on one endpoint are
        // rejected, and so is a binding to an unknown endpoint.
        val credentialBindings = credentials.map { credential -> (credential.endpointId ?: draft.endpoint.endpointId) to credential.purpose }
        if (credentialBindings.distinct().size != credentialBindings.size ||
            credentialBindings.any { (endpointId, _) -> endpointId !in endpointIds }
        ) {
            return DraftValidation.Invalid("Use one endpoint-bound value for each credential type.")
        }
        return DraftValidation.Valid(endpoints)
    }

    private fun validateServiceSpecificDraft(
        draft: ServiceSetupDraft,
        endpoints: List<ConfiguredEndpoint>,
    ): String? {
        // Kinds with a fixed origin accept exactly one endpoint whose ASCII origin equals that
        // origin and whose base path is "/".
        draft.kind.fixedHttpsEndpoint()?.let { fixedOrigin ->
            if (endpoints.size != 1 ||
                endpoints.single().origin.toASCIIString() != fixedOrigin ||
                endpoints.single().basePath != "/"
            ) {
                return "This discovery service uses its fixed HTTPS API endpoint."
            }
            // isNullOrBlank treats whitespace-only values as absent, matching the trim-to-null
            // used elsewhere.
            if (!draft.wakeOnLanMac.isNullOrBlank() || !draft.wakeOnLanBroadcast.isNullOrBlank()) {
                return "Wake-on-LAN is unavailable for this fixed external provider."
            }
        }
        return if (draft.kind == ServiceKind.TRAKT) {
            val username = draft.options["trakt-username"]
            // matches requires the whole string to fit, so it must be 1 to 80 letters, digits,
            // dots, underscores or hyphens. "user_01" passes; "user 01" fails on the space.
            if (!username.isNullOrBlank() && username.matches(Regex("[A-Za-z0-9._-]{1,80}"))) {
                null
            } else {
                "Trakt requires a valid public username stored as a local public connection option."
            }
        } else if (draft.options.containsKey("trakt-username")) {
            "The Trakt username option belongs only to a Trakt service."
        } else {
            null
        }
    }

    /**
     * This is the internal outcome of validateDraft. Valid carries the endpoints in authored
     * order, which the zip in verify relies on.
     */
    private sealed interface DraftValidation {
        data class Valid(
            val endpoints: List<ConfiguredEndpoint>,
        ) : DraftValidation

        data class Invalid(
            val safeMessage: String,
        ) : DraftValidation
    }

    /**
     * A lower number sorts first, so LOCAL becomes the service endpoint ahead of PRIMARY and
     * REMOTE. The when has no else branch, so a new EndpointRole will not compile until it is
     * given a rank here.
     */
    private fun endpointRoleOrder(role: EndpointRole): Int =
        when (role) {
            EndpointRole.LOCAL -> 0
            EndpointRole.PRIMARY -> 1
            EndpointRole.REMOTE -> 2
        }

}

/** Maps a connection test outcome onto the result reported for a setup draft. */
internal fun ConnectionTestResult.toDraftVerificationResult(): ConnectionDraftVerificationResult =
    when (this) {
        is ConnectionTestResult.Compatible -> ConnectionDraftVerificationResult.Compatible(
            version = version,
            capabilities = capabilities,
        )
        is ConnectionTestResult.Incompatible -> ConnectionDraftVerificationResult.Incompatible(safeMessage)
        is ConnectionTestResult.Unreachable -> ConnectionDraftVerificationResult.Failed(failure)
        is ConnectionTestResult.Invalid -> ConnectionDraftVerificationResult.Failed(safeMessage)
    }
