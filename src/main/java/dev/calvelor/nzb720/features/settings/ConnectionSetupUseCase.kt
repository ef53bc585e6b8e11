/*
 * Validates a draft service connection and saves it through a staged sequence: structural checks,
 * trust-store records for reviewed certificates, a prepared configuration, vault-stored secrets,
 * then the final upsert. Every early rejection closes all credential drafts, and the `finally`
 * block closes them once the staged part begins. State created during the save (new vault entries
 * and trust record IDs) is tracked locally so any failure can delete it and restore the previous
 * configuration. Old secrets and certificate records are removed only after the new configuration
 * has been committed.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointCertificateTrustStore
import dev.calvelor.nzb720.core.network.WakeOnLan
import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.security.VaultId
import java.util.concurrent.CancellationException

/**
 * Coordinates three stores: the vault holds secret bytes, the configuration store holds service
 * records, and the optional trust store holds reviewed certificates; without a trust store, drafts
 * with certificates are rejected.
 */
class ConnectionSetupUseCase(
    private val vault: CredentialVault,
    private val configurationStore: ServiceConfigurationStore,
    private val trustStore: EndpointCertificateTrustStore? = null,
) {
    /**
     * Returns Invalid for draft problems, Failed for storage problems, and Saved with the
     * committed configuration otherwise; it rethrows cancellation after rolling back.
     */
    suspend fun save(
        draft: ServiceSetupDraft,
        credentials: List<CredentialDraft>,
    ): ServiceSetupResult {
        val endpointDrafts = listOf(draft.endpoint) + draft.fallbackEndpoints
        // The primary endpoint plus fallbacks may number at most three, and their draft IDs must
        // not repeat.
        if (endpointDrafts.size > 3 || endpointDrafts.map(EndpointDraft::endpointId).distinct().size != endpointDrafts.size) {
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Invalid("Configure at most one primary, local, and remote endpoint with distinct IDs.")
        }

        // The non-local return exits save on the first invalid endpoint, so later endpoints are
        // not validated.
        val endpoints = endpointDrafts.map { endpointDraft ->
            when (val validation = EndpointValidator.validate(endpointDraft, draft.serviceId)) {
                is EndpointValidation.Invalid -> {
                    credentials.forEach(CredentialDraft::close)
                    return ServiceSetupResult.Invalid(validation.safeMessage)
                }
                is EndpointValidation.Valid -> validation.endpoint
            }
        }
        // No two endpoints may share an origin and base path, and each role may appear at most
        // once; for example, two LOCAL endpoints are rejected even when their addresses differ.
        if (
            endpoints.map { it.origin to it.basePath }.distinct().size != endpoints.size ||
            endpoints.groupingBy { it.role }.eachCount().any { it.value > 1 }
        ) {
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Invalid("Endpoint roles and addresses must be unique for this service.")
        }
        validateServiceSpecificDraft(draft, endpoints)?.let { message ->
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Invalid(message)
        }

        // Links are checked against services already in the store, so a link to an unsaved or
        // missing service ID fails.
        val existingById = configurationStore.list().associateBy(ConfiguredService::serviceId)
        // A RADARR link must point at a RADARR service and a SONARR link at a SONARR service;
        // other link roles only need the target to exist.
        val validLinks = draft.links.all { link ->
            val target = existingById[link.targetServiceId] ?: return@all false
            (link.role != ConfiguredServiceLinkRole.RADARR || target.kind == ServiceKind.RADARR) &&
                (link.role != ConfiguredServiceLinkRole.SONARR || target.kind == ServiceKind.SONARR)
        }
        val integrationKinds = setOf(ServiceKind.BAZARR, ServiceKind.TRAKT)
        // Only Bazarr and Trakt services may carry links, and those two kinds must carry at least
        // one.
        if (!validLinks || (draft.links.isNotEmpty() && draft.kind !in integrationKinds) || (draft.kind in integrationKinds && draft.links.isEmpty())) {
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Invalid("Service links must target an explicitly configured matching Arr service.")
        }
        // Blank Wake-on-LAN inputs become null, so whitespace alone counts as not configured.
        val wakeMac = draft.wakeOnLanMac?.trim()?.ifBlank { null }
        val wakeBroadcast = draft.wakeOnLanBroadcast?.trim()?.ifBlank { null }
        // The MAC and broadcast must be both present or both absent: a MAC with a blank broadcast
        // gives a non-null and a null value, so the configuration is rejected.
        val wakeConfigurationIsValid =
            wakeMac == null == (wakeBroadcast == null) &&
            (wakeMac == null || runCatching { WakeOnLan.magicPacket(wakeMac) }.isSuccess) &&
            (wakeBroadcast == null || runCatching { WakeOnLan.validateBroadcast(wakeBroadcast) }.isSuccess)
        if (!wakeConfigurationIsValid) {
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Invalid("Wake-on-LAN requires a valid MAC and IPv4 broadcast address together.")
        }

        val endpointIds = endpoints.map(ConfiguredEndpoint::endpointId).toSet()
        // A credential without its own endpoint ID binds to the primary draft endpoint, so two
        // such credentials with the same purpose collide as duplicates.
        val credentialBindingKeys = credentials.map { credential ->
            val endpointId = credential.endpointId ?: draft.endpoint.endpointId
            endpointId to credential.purpose
        }
        if (
            credentialBindingKeys.distinct().size != credentialBindingKeys.size ||
            credentialBindingKeys.any { (endpointId, _) -> endpointId !in endpointIds }
        ) {
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Invalid("Use one endpoint-bound value for each credential type.")
        }

        // The previous configuration is read before anything is written so that rollback and
        // cleanup of old secrets can refer to it.
        val originalService = try {
            configurationStore.find(draft.serviceId)
        } catch (_: Exception) {
            credentials.forEach(CredentialDraft::close)
            return ServiceSetupResult.Failed("Could not read the local service configuration.")
        }
        val trustRecordIds = mutableListOf<String>()
        // `endpointDrafts` and `endpoints` share the same order because `endpoints` was mapped
        // from it, so zipping pairs each draft with its validated endpoint.
        val sortedEndpoints = endpointDrafts.zip(endpoints).map { (endpointDraft, endpoint) ->
            val reviewedCertificate = endpointDraft.reviewedCertificate
            if (reviewedCertificate == null) {
                endpoint
            } else {
                val localTrustStore = trustStore ?: run {
                    trustRecordIds.forEach { id -> trustStore?.remove(id) }
                    credentials.forEach(CredentialDraft::close)
                    return ServiceSetupResult.Invalid("Custom certificates are unavailable in this build.")
                }
                // Each saved trust record ID is added to `trustRecordIds` right away, so a later
                // certificate failure can remove the records already created.
                val trustRecordId = try {
                    localTrustStore.save(
                        endpointId = endpoint.endpointId,
                        certificatePem = reviewedCertificate.certificatePem,
                        reviewedSha256Fingerprint = reviewedCertificate.sha256Fingerprint,
                    )
                } catch (_: Exception) {
                    trustRecordIds.forEach { id -> localTrustStore.remove(id) }
                    credentials.forEach(CredentialDraft::close)
                    return ServiceSetupResult.Invalid("The certificate or reviewed SHA-256 fingerprint is invalid.")
                }
                trustRecordIds += trustRecordId
                endpoint.copy(trustRecordId = trustRecordId)
            }
        }.sortedBy { endpointRoleOrder(it.role) }
        // Filled only after each successful `vault.put`, so rollback deletes exactly the secrets
        // this call created.
        val stored = mutableListOf<StoredCredential>()
        // Endpoints are sorted LOCAL, PRIMARY, REMOTE, so the first becomes the stored main
        // endpoint: drafts with primary, remote and local give local as `endpoint` and primary,
        // remote as fallbacks.
        val initial = ConfiguredService(
            serviceId = draft.serviceId,
            kind = draft.kind,
            displayName = draft.effectiveDisplayName,
            endpoint = sortedEndpoints.first(),
            fallbackEndpoints = sortedEndpoints.drop(1),
            wakeOnLanMac = wakeMac,
            wakeOnLanBroadcast = wakeBroadcast,
            links = draft.links,
            options = draft.options,
            credentials = emptyList(),
        )

        try {
            // The record is staged with no credentials before any secret is written; if this
            // fails, only the new trust records need removing.
            if (configurationStore.prepare(initial).isFailure) {
                trustRecordIds.forEach { id -> trustStore?.remove(id) }
                return ServiceSetupResult.Failed("Could not save the local service configuration.")
            }

            credentials.forEach { credential ->
                val endpointId = credential.endpointId ?: draft.endpoint.endpointId
                val binding = VaultBinding(
                    serviceId = draft.serviceId,
                    endpointId = endpointId,
                    purpose = credential.purpose,
                )
                // `useBytes` hands the secret to the vault inside a callback and does not keep it
                // in this method.
                val vaultId = credential.useBytes { bytes ->
                    vault.put(binding, bytes, VaultAccess.OPERATIONAL_SERVICE)
                }
                stored.add(
                    StoredCredential(
                        vaultId = vaultId,
                        handle = CredentialHandle(vaultId.value),
                        endpointId = endpointId,
                        purpose = credential.purpose,
                        headerName = credential.headerName,
                    ),
                )
            }
            val committed = initial.copy(credentials = stored.toList())
            // If the final write fails, everything this call created is removed and the earlier
            // configuration, or its absence, is put back.
            if (configurationStore.upsert(committed).isFailure) {
                stored.forEach { credential -> deleteQuietly(credential.vaultId) }
                trustRecordIds.forEach { id -> trustStore?.remove(id) }
                restore(originalService, draft.serviceId)
                return ServiceSetupResult.Failed("Could not save the local service configuration.")
            }

            // Drop secrets and certificates that the new configuration no longer references.
            val keepVaultIds = stored.map(StoredCredential::vaultId).toSet()
            // Old secrets are deleted only after the commit succeeds, so a failed save never loses
            // the secrets the previous configuration points at.
            originalService?.credentials.orEmpty().map(StoredCredential::vaultId).filter { it !in keepVaultIds }.forEach { old ->
                deleteQuietly(old)
            }
            val keepTrustIds = trustRecordIds.toSet()
            // Certificate records from the previous endpoints are removed unless this save created
            // the same record ID.
            originalService?.endpoints.orEmpty().forEach { old ->
                val recordId = old.trustRecordId
                if (recordId != null && recordId !in keepTrustIds) {
                    trustStore?.remove(recordId)
                }
            }

            return ServiceSetupResult.Saved(committed)
        } catch (cause: CancellationException) {
            stored.forEach { credential -> deleteQuietly(credential.vaultId) }
            trustRecordIds.forEach { id -> trustStore?.remove(id) }
            restore(originalService, draft.serviceId)
            throw cause
        } catch (_: Exception) {
            stored.forEach { credential -> deleteQuietly(credential.vaultId) }
            trustRecordIds.forEach { id -> trustStore?.remove(id) }
            restore(originalService, draft.serviceId)
            return ServiceSetupResult.Failed("Could not save the local service configuration.")
        } finally {
            credentials.forEach(CredentialDraft::close)
        }
    }

    /**
     * Returns a user-facing error message, or null when the draft passes the rules for its service
     * kind.
     */
    private fun validateServiceSpecificDraft(
        draft: ServiceSetupDraft,
        endpoints: List<ConfiguredEndpoint>,
    ): String? {
        val fixedOrigin = when (draft.kind) {
            ServiceKind.TMDB -> "https://api.themoviedb.org"
            ServiceKind.TRAKT -> "https://api.trakt.tv"
            else -> null
        }
        // TMDB and Trakt allow exactly one endpoint whose ASCII origin equals the fixed HTTPS
        // origin and whose base path is "/", and they reject any Wake-on-LAN value.
        if (fixedOrigin != null) {
            if (
                endpoints.size != 1 ||
                endpoints.single().origin.toASCIIString() != fixedOrigin ||
                endpoints.single().basePath != "/"
            ) return "This discovery service uses its fixed HTTPS API endpoint."
            if (!draft.wakeOnLanMac.isNullOrBlank()) {
                return "Wake-on-LAN is unavailable for this fixed external provider."
            }
            if (!draft.wakeOnLanBroadcast.isNullOrBlank()) {
                return "Wake-on-LAN is unavailable for this fixed external provider."
            }
        }
        if (draft.kind == ServiceKind.TRAKT) {
            val username = draft.options["trakt-username"]
            // The username must be 1 to 80 letters, digits, dots, underscores or hyphens:
            // "movie.fan_1" passes, while "a b" fails because of the space.
            if (!username.isNullOrBlank() && Regex("[A-Za-z0-9._-]{1,80}").matches(username)) {
                return null
            }
            return "Trakt requires a valid public username stored as a local public connection option."
        }
        // Non-Trakt services may not carry the Trakt username option at all, even with a blank
        // value.
        if ("trakt-username" in draft.options) {
            return "The Trakt username option belongs only to a Trakt service."
        }
        return null
    }

    /**
     * Gives the sort key for endpoints, so a local endpoint comes ahead of primary and remote
     * ones.
     */
    private fun endpointRoleOrder(role: EndpointRole): Int =
        when (role) {
            EndpointRole.LOCAL -> 0
            EndpointRole.PRIMARY -> 1
            EndpointRole.REMOTE -> 2
        }

    /**
     * Errors from the vault are swallowed so cleanup keeps going over the remaining IDs and the
     * caller's result is not replaced.
     */
    private suspend fun deleteQuietly(vaultId: VaultId) {
        try {
            vault.delete(vaultId)
        } catch (_: Exception) {
            Unit
        }
    }

    // Best-effort return to the configuration that existed before this save.
    private suspend fun restore(previous: ConfiguredService?, serviceId: ServiceId) {
        // With no previous service, the newly staged record is removed; otherwise the earlier
        // record is written back, and any exception is ignored.
        try {
            if (previous == null) {
                configurationStore.remove(serviceId)
            } else {
                configurationStore.upsert(previous)
            }
        } catch (_: Exception) {
            Unit
        }
    }
}
