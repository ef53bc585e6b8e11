/*
 * Enrolls a configured service for unattended polling by reading each primary credential under
 * operational access and storing its bytes again as a polling copy under unattended access. It
 * then saves the configuration with those copies and polling turned on. Revocation works in the
 * opposite order: it saves the configuration without copies first, then asks the vault to destroy
 * the service's polling copies. Copies written during a failed or cancelled enrollment are
 * deleted, and older polling copies are deleted only after the new configuration has been saved.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.security.VaultId
import java.util.concurrent.CancellationException

/** Copies existing credentials into unattended-only vault slots and records the service as enrolled for polling. */
class PollingCredentialController(
    private val vault: CredentialVault,
    private val configurationStore: ServiceConfigurationStore,
) {
    suspend fun enroll(serviceId: ServiceId): PollingEnrollmentResult {
        val current = configurationStore.find(serviceId)
            ?: return PollingEnrollmentResult.Failed("This service is no longer configured.")
        // Earlier polling copies are left out so that enrolling again never copies a copy; they
        // stay in current until the new configuration is saved.
        val primary = current.credentials.filterNot { it.purpose == SecretPurpose.POLLING_COPY }
        val copies = mutableListOf<StoredCredential>()
        try {
            if (primary.isEmpty()) {
                // Services without stored credentials enroll with placeholder material.
                val endpointId = current.endpoint.endpointId
                val binding = VaultBinding(serviceId, endpointId, SecretPurpose.POLLING_COPY)
                val vaultId = vault.put(binding, "enrolled".encodeToByteArray(), VaultAccess.UNATTENDED_POLLING)
                copies += StoredCredential(SecretPurpose.POLLING_COPY, vaultId, CredentialHandle(vaultId.value), endpointId)
            } else primary.forEach { credential ->
                val endpointId = credential.endpointId ?: current.endpoint.endpointId
                val sourcePurpose = credential.sourcePurpose
                val sourceBinding = VaultBinding(serviceId, endpointId, credential.purpose, sourcePurpose)
                // The bytes are copied out inside use so they are still available after the
                // material is closed; the finally block below zeroes this copy whether or not put
                // succeeds.
                val plaintext = vault.open(credential.vaultId, sourceBinding, VaultAccess.OPERATIONAL_SERVICE)
                    .use { material -> material.useBytes { it.copyOf() } }
                try {
                    val targetBinding = VaultBinding(serviceId, endpointId, SecretPurpose.POLLING_COPY, sourcePurpose)
                    val copyId = vault.put(targetBinding, plaintext, VaultAccess.UNATTENDED_POLLING)
                    copies += StoredCredential(
                        SecretPurpose.POLLING_COPY,
                        copyId,
                        CredentialHandle(copyId.value),
                        endpointId,
                        sourcePurpose,
                        credential.headerName,
                    )
                } finally {
                    plaintext.fill(0)
                }
            }
            // The new list keeps the primary credentials and adds the fresh copies, so the old
            // polling copies drop out of the configuration here.
            val persisted = configurationStore.upsert(current.copy(
                credentials = primary + copies,
                unattendedPollingEnabled = true,
            ))
            if (persisted.isFailure) {
                // When saving fails, the new copies are referenced by nothing, so they are removed
                // while the previous configuration and its copies stay in place.
                copies.forEach { deleteQuietly(it.vaultId) }
                return PollingEnrollmentResult.Failed("Could not enroll this service for background polling.")
            }
            // Old copies are deleted only after the save succeeds, so the stored configuration
            // never points at a vault entry that has already been deleted.
            current.credentials.filter { it.purpose == SecretPurpose.POLLING_COPY }
                .forEach { deleteQuietly(it.vaultId) }
            return PollingEnrollmentResult.Enrolled
        } catch (cause: CancellationException) {
            // Cleanup runs before rethrowing so that cancellation still reaches the caller instead
            // of being turned into Failed.
            copies.forEach { deleteQuietly(it.vaultId) }
            throw cause
        } catch (_: Exception) {
            copies.forEach { deleteQuietly(it.vaultId) }
            return PollingEnrollmentResult.Failed("Device authentication or secure credential copy failed.")
        }
    }

    suspend fun revoke(serviceId: ServiceId): PollingEnrollmentResult {
        val current = configurationStore.find(serviceId)
            ?: return PollingEnrollmentResult.Failed("This service is no longer configured.")
        // The configuration is saved before anything is destroyed, so if destruction fails,
        // polling is already off and no stored credential refers to the copies.
        val configurationSaved = configurationStore.upsert(current.copy(
            credentials = current.credentials.filterNot { it.purpose == SecretPurpose.POLLING_COPY },
            unattendedPollingEnabled = false,
        ))
        if (configurationSaved.isFailure) return PollingEnrollmentResult.Failed("Could not revoke background polling.")
        try {
            vault.destroyPollingCopies(serviceId)
        } catch (_: Exception) {
            return PollingEnrollmentResult.Failed("Polling was disabled, but stale secure copies could not be removed.")
        }
        return PollingEnrollmentResult.Revoked
    }

    /**
     * Errors from the vault are ignored so that cleanup cannot replace the result or exception the
     * caller is already handling.
     */
    private suspend fun deleteQuietly(vaultId: VaultId) {
        try {
            vault.delete(vaultId)
        } catch (_: Exception) {
            // Best-effort cleanup; failures are ignored.
        }
    }
}
