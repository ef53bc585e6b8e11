/*
 * Moves a service's legacy vault entries, those that cannot be opened with background service
 * access, into new entries that can, in two persisted phases. migrate loads the configured service
 * and resumes if a source-to-destination mapping is stored in its options; otherwise it begins.
 * begin copies each legacy secret into a new operational entry, stores the mapping, and hands off
 * to resume. resume points the credentials at the destinations, checks that they open, deletes the
 * sources, and then drops the mapping. The observer is told each named checkpoint as it is passed.
 */
package dev.calvelor.nzb720.features.settings

import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.security.VaultId
import java.util.concurrent.CancellationException

/**
 * Closes the one-way transition from user-gesture vaulting to background service
 * use without a torn commit point. Destination envelopes are authenticated,
 * staged in configuration metadata, then published. Source cleanup is
 * deliberately non-transactional and resumes from the persisted mapping.
 */
internal class OperationalCredentialMigrationCoordinator(
    private val vault: CredentialVault,
    private val configurationStore: ServiceConfigurationStore,
    private val observer: OperationalCredentialMigrationObserver,
) {
    /**
     * Builds a coordinator whose observer ignores every checkpoint.
     */
    constructor(
        vault: CredentialVault,
        configurationStore: ServiceConfigurationStore,
    ) : this(vault, configurationStore, OperationalCredentialMigrationObserver {})

    /**
     * The catch order matters: cancellation is rethrown first so it is never reported as Failed,
     * and the two keystore exceptions are mapped before the broad fallbacks.
     */
    suspend fun migrate(serviceId: ServiceId): OperationalCredentialMigrationResult {
        val current = configurationStore.find(serviceId)
            ?: return OperationalCredentialMigrationResult.NotNeeded
        // A state option that cannot be parsed decodes to null, so the run starts over through
        // begin instead of resuming.
        val state = current.options[STATE_OPTION]?.let { decodeState(it) }
        return try {
            if (state != null) resume(current, state) else begin(current)
        } catch (error: CancellationException) {
            throw error
        } catch (error: KeyPermanentlyInvalidatedException) {
            OperationalCredentialMigrationResult
                .ReentryRequired("A saved credential was invalidated. Re-enter it for this endpoint.")
        } catch (error: UserNotAuthenticatedException) {
            OperationalCredentialMigrationResult
                .AuthorizationRequired("Unlock once to migrate this saved credential.")
        } catch (error: SecurityException) {
            OperationalCredentialMigrationResult
                .ReentryRequired("A saved credential needs to be re-entered for this endpoint.")
        } catch (error: Exception) {
            OperationalCredentialMigrationResult.Failed(
                "Could not migrate the saved credential securely."
            )
        }
    }

    /**
     * Legacy means neither a polling copy nor openable with operational access; if nothing
     * qualifies, no state is written and NotNeeded is returned.
     */
    private suspend fun begin(current: ConfiguredService): OperationalCredentialMigrationResult {
        val legacy = current.credentials
            .filterNot { it.purpose == SecretPurpose.POLLING_COPY }
            .filterNot { isOperational(current, it) }
        if (legacy.isEmpty()) return OperationalCredentialMigrationResult.NotNeeded

        observer.reached(OperationalCredentialMigrationCheckpoint.BEFORE_STAGING)
        // Insertion order is kept, so the encoded mapping lists sources in credential order.
        val staged = linkedMapOf<VaultId, VaultId>()
        // Once the staged state is persisted, the destinations are kept so a later resume can finish.
        var statePublished = false
        try {
            for (credential in legacy) {
                val binding = VaultBinding(
                    serviceId = current.serviceId,
                    endpointId = credential.endpointId ?: current.endpoint.endpointId,
                    purpose = credential.purpose,
                    sourcePurpose = credential.sourcePurpose,
                )
                // Foreground-authenticated access may throw UserNotAuthenticatedException, which
                // migrate turns into AuthorizationRequired. The bytes are copied so they outlive
                // the closed handle, and they are wiped in the finally block below.
                val plaintext = vault
                    .open(credential.vaultId, binding, VaultAccess.FOREGROUND_AUTHENTICATED)
                    .use { it.useBytes(ByteArray::copyOf) }
                try {
                    staged[credential.vaultId] = vault.put(
                        binding,
                        plaintext,
                        VaultAccess.OPERATIONAL_SERVICE,
                    )
                    observer.reached(OperationalCredentialMigrationCheckpoint.AFTER_DESTINATION_WRITE)
                } finally {
                    plaintext.fill(0)
                }
            }

            val stagedState = MigrationState(staged)
            val published = configurationStore.upsert(
                current.copy(options = current.options + (STATE_OPTION to encodeState(stagedState)))
            )
            // A failed upsert means no stored configuration mentions the new entries, so they are
            // deleted before returning.
            published.getOrElse {
                staged.values.forEach { deleteQuietly(it) }
                return OperationalCredentialMigrationResult.Failed(
                    "Could not stage the credential migration."
                )
            }
            statePublished = true
            observer.reached(OperationalCredentialMigrationCheckpoint.AFTER_STATE_PUBLICATION)
            // The service is read again so resume works from the stored copy that carries the
            // mapping.
            return resume(
                configurationStore.find(current.serviceId) ?: error("Required value was null."),
                stagedState,
            )
        } catch (error: Exception) {
            // Before publication the destinations are unreferenced and are removed; after it, the
            // stored mapping owns them and they stay for a later resume.
            if (!statePublished) {
                staged.values.forEach { deleteQuietly(it) }
            }
            throw error
        }
    }

    private suspend fun resume(
        current: ConfiguredService,
        state: MigrationState,
    ): OperationalCredentialMigrationResult {
        // True when every destination already appears among the credentials, meaning an earlier
        // run published the swap. For example, with mapping {a=b}, credentials [b] give true and
        // stay unchanged, while [a] give false and a is replaced by b.
        val publishedBefore = state.replacements.values.all { target ->
            current.credentials.any { it.vaultId == target }
        }
        val promoted = if (publishedBefore) {
            current.credentials
        } else {
            current.credentials.map { credential ->
                val target = state.replacements[credential.vaultId] ?: return@map credential
                // The handle is rebuilt from the destination id so it matches the new vault entry.
                credential.copy(vaultId = target, handle = CredentialHandle(target.value))
            }
        }
        val promotedTargets = promoted.filter { credential ->
            credential.vaultId in state.replacements.values
        }
        // Each destination must open with operational access before anything is published; a
        // failure throws to migrate, and the stored sources stay untouched.
        promotedTargets.forEach { credential ->
            val binding = VaultBinding(
                serviceId = current.serviceId,
                endpointId = credential.endpointId ?: current.endpoint.endpointId,
                purpose = credential.purpose,
                sourcePurpose = credential.sourcePurpose,
            )
            vault.open(credential.vaultId, binding, VaultAccess.OPERATIONAL_SERVICE).close()
        }

        val withoutState = current.copy(credentials = promoted)
        // The mapping stays in the options so cleanup can be resumed if a later step fails.
        val stillStaged = withoutState.copy(
            options = current.options + (STATE_OPTION to encodeState(state))
        )
        if (!publishedBefore) {
            configurationStore.upsert(stillStaged).getOrElse {
                return OperationalCredentialMigrationResult.Failed(
                    "Could not publish the migrated credential."
                )
            }
            observer.reached(OperationalCredentialMigrationCheckpoint.AFTER_CREDENTIAL_PUBLICATION)
        }

        // Destinations are opened again just before deletion, so a failure here throws before any
        // source is removed.
        promotedTargets.forEach { credential ->
            val binding = VaultBinding(
                serviceId = current.serviceId,
                endpointId = credential.endpointId ?: current.endpoint.endpointId,
                purpose = credential.purpose,
                sourcePurpose = credential.sourcePurpose,
            )
            vault.open(credential.vaultId, binding, VaultAccess.OPERATIONAL_SERVICE).close()
        }
        observer.reached(OperationalCredentialMigrationCheckpoint.BEFORE_SOURCE_CLEANUP)
        try {
            // On failure the mapping stays stored, so the next migrate resumes with
            // publishedBefore true and tries the deletions again.
            state.replacements.keys.forEach { vault.delete(it) }
        } catch (error: Exception) {
            return OperationalCredentialMigrationResult.Failed(
                "The replacement is active, but legacy credential cleanup must be retried."
            )
        }
        // The mapping is removed only after every source is deleted; if this write fails, the next
        // run resumes and repeats the cleanup.
        configurationStore.upsert(
            withoutState.copy(options = withoutState.options - STATE_OPTION)
        ).getOrElse {
            return OperationalCredentialMigrationResult.Failed(
                "Could not finalize the credential migration."
            )
        }
        return OperationalCredentialMigrationResult.Migrated
    }

    /**
     * Returns true only if the entry opens under operational access; any exception counts as
     * false, which marks the credential as legacy.
     */
    private suspend fun isOperational(
        service: ConfiguredService,
        credential: StoredCredential,
    ): Boolean = try {
        val binding = VaultBinding(
            serviceId = service.serviceId,
            endpointId = credential.endpointId ?: service.endpoint.endpointId,
            purpose = credential.purpose,
            sourcePurpose = credential.sourcePurpose,
        )
        vault.open(credential.vaultId, binding, VaultAccess.OPERATIONAL_SERVICE).close()
        true
    } catch (error: Exception) {
        false
    }

    /**
     * Swallows every exception, so rollback of one entry never prevents deleting the others.
     */
    private suspend fun deleteQuietly(id: VaultId) {
        try {
            vault.delete(id)
        } catch (error: Exception) {
            // Cleanup is best effort.
        }
    }

    /**
     * Maps each source vault id to the destination that replaces it.
     */
    private data class MigrationState(val replacements: Map<VaultId, VaultId>)

    /**
     * Writes "source=destination" pairs joined by commas; for example {a→b, c→d} becomes
     * "a=b,c=d".
     */
    private fun encodeState(state: MigrationState): String =
        state.replacements.entries.joinToString(",") { (source, destination) ->
            "${source.value}=${destination.value}"
        }

    /**
     * A blank value gives no pairs and fails the check, and an entry without '=' fails the
     * destructuring; both return null. A repeated source keeps its last destination.
     */
    private fun decodeState(value: String): MigrationState? = runCatching {
        val pairs = value.takeIf(String::isNotBlank)?.split(',').orEmpty().map { entry ->
            val (source, destination) = entry.split('=', limit = 2)
            VaultId(source) to VaultId(destination)
        }.toMap()
        check(pairs.isNotEmpty()) { "empty migration state" }
        MigrationState(pairs)
    }.getOrNull()

    private companion object {
        // The option key under which the mapping is stored between runs.
        const val STATE_OPTION = "vault-migration-v1"
    }
}
