/*
 * Keeps credential secrets as encrypted envelopes in a VaultRecordStore, choosing one of three
 * ciphers by the record's VaultAccess. put and putWithId first check that access class and purpose
 * agree. They then encrypt a copy of the secret, zeroed afterwards, with associated data built
 * from the id and binding. A new record is saved, or an existing one under that id is accepted if
 * it is identical. open repeats the binding and access checks and decrypts with the same
 * associated data, while deletion is handed to the store.
 */
package dev.calvelor.nzb720.core.security

import dev.calvelor.nzb720.core.model.ServiceId
import java.security.MessageDigest
import java.util.UUID

/**
 * operationalCipher defaults to pollingCipher, so operational and polling records share one cipher
 * unless a third is supplied; nowEpochMillis only stamps createdAtEpochMillis on newly saved
 * records.
 */
class KeystoreCredentialVault(
    private val records: VaultRecordStore,
    private val foregroundCipher: AeadCipher,
    private val pollingCipher: AeadCipher,
    private val operationalCipher: AeadCipher = pollingCipher,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : CredentialVault {
    override suspend fun put(binding: VaultBinding, secret: ByteArray, access: VaultAccess): VaultId {
        require(secret.isNotEmpty()) { "A credential cannot be empty" }
        validateAccess(binding, access)
        // A fresh random UUID string is passed as the id, so putWithId normally takes its
        // new-record path.
        return putWithId(VaultId(UUID.randomUUID().toString()), binding, secret, access)
    }

    // An existing record under the same id is accepted only when binding, access and secret all
    // still match exactly; any drift is rejected rather than replacing stored secret material.
    override suspend fun putWithId(
        intendedId: VaultId,
        binding: VaultBinding,
        secret: ByteArray,
        access: VaultAccess,
    ): VaultId {
        require(secret.isNotEmpty()) { "A credential cannot be empty" }
        validateAccess(binding, access)
        // Only this copy is zeroed in the finally block; the caller's array is left untouched.
        val secretCopy = secret.copyOf()
        try {
            // Encryption runs before the lookup, so an envelope is produced even when an existing
            // record makes it unused.
            val envelope = cipherFor(access).encrypt(secretCopy, authenticatedData(binding, intendedId))
            val existing = records.find(intendedId)
            if (existing == null) {
                records.save(
                    VaultRecord(
                        id = intendedId,
                        binding = binding,
                        envelope = envelope,
                        access = access,
                        createdAtEpochMillis = nowEpochMillis(),
                    ),
                )
                return intendedId
            }

            require(existing.binding == binding && existing.access == access) {
                "Staged credential identity has conflicting metadata"
            }
            // After the metadata check, binding and intendedId equal the stored ones, so this
            // associated data matches what the record was sealed with.
            val existingPlaintext = cipherFor(access).decrypt(
                existing.envelope,
                authenticatedData(binding, intendedId),
            )
            try {
                // MessageDigest.isEqual compares the arrays without stopping early at the first
                // differing byte.
                require(MessageDigest.isEqual(existingPlaintext, secretCopy)) {
                    "Staged credential identity has conflicting secret material"
                }
            } finally {
                // The decrypted copy is zeroed whether the comparison passes or require throws.
                existingPlaintext.fill(0)
            }
            return intendedId
        } finally {
            secretCopy.fill(0)
        }
    }

    override suspend fun open(id: VaultId, binding: VaultBinding, access: VaultAccess): SecretMaterial {
        // A missing record throws NoSuchElementException, while a binding or access mismatch
        // throws IllegalArgumentException from require.
        val record = records.find(id) ?: throw NoSuchElementException("Credential record is unavailable")
        require(record.binding == binding) { "Credential binding does not match this endpoint" }
        require(record.access == access) { "Credential access class does not match this record" }
        val plaintext = cipherFor(record.access).decrypt(record.envelope, authenticatedData(record.binding, record.id))
        // The returned SecretMaterial owns the plaintext array, and closing it zeroes that array.
        return SecretMaterial(plaintext)
    }

    override suspend fun delete(id: VaultId): Boolean = records.delete(id)

    override suspend fun destroyPollingCopies(serviceId: ServiceId): Int = records.deletePollingCopies(serviceId)

    /**
     * Only POLLING_COPY with UNATTENDED_POLLING, or another purpose with FOREGROUND_AUTHENTICATED
     * or OPERATIONAL_SERVICE, passes. For example, API_KEY with UNATTENDED_POLLING fails the
     * second check, and POLLING_COPY with FOREGROUND_AUTHENTICATED fails the third.
     */
    private fun validateAccess(binding: VaultBinding, access: VaultAccess) {
        require(access != VaultAccess.OPERATIONAL_SERVICE || binding.purpose != SecretPurpose.POLLING_COPY) {
            "Operational credentials cannot occupy the polling-copy slot"
        }
        require(access != VaultAccess.UNATTENDED_POLLING || binding.purpose == SecretPurpose.POLLING_COPY) {
            "Only a dedicated polling copy may be opened without user authentication"
        }
        require(binding.purpose != SecretPurpose.POLLING_COPY || access == VaultAccess.UNATTENDED_POLLING) {
            "Polling-copy secrets must be non-auth-bound and explicitly opted in"
        }
    }

    /**
     * The when covers every VaultAccess constant, so adding a constant forces a choice of cipher
     * here.
     */
    private fun cipherFor(access: VaultAccess): AeadCipher = when (access) {
        VaultAccess.FOREGROUND_AUTHENTICATED -> foregroundCipher
        VaultAccess.UNATTENDED_POLLING -> pollingCipher
        VaultAccess.OPERATIONAL_SERVICE -> operationalCipher
    }

    /**
     * With id abc, service svc, endpoint ep and purpose API_KEY the result is the UTF-8 bytes of
     * nzb720-vault-v1|abc|svc|ep|API_KEY. sourcePurpose is appended only for polling copies.
     */
    private fun authenticatedData(binding: VaultBinding, id: VaultId): ByteArray =
        buildList {
            add("nzb720-vault-v1")
            add(id.value)
            add(binding.serviceId.value)
            add(binding.endpointId.value)
            add(binding.purpose.name)
            if (binding.purpose == SecretPurpose.POLLING_COPY) {
                add(binding.sourcePurpose.name)
            }
        }.joinToString(separator = "|").toByteArray(Charsets.UTF_8)
}
