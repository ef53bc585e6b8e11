package dev.calvelor.nzb720.core.security

import dev.calvelor.nzb720.core.model.ServiceId

/**
 * Every open call must present the same binding and access used when the secret was stored.
 */
interface CredentialVault {
    suspend fun put(
        binding: VaultBinding,
        secret: ByteArray,
        access: VaultAccess = VaultAccess.OPERATIONAL_SERVICE,
    ): VaultId

    /**
     * Deterministic staging under a caller-chosen id. A vault implementation may
     * support only the natural-identity path, so it need not override this.
     */
    suspend fun putWithId(
        intendedId: VaultId,
        binding: VaultBinding,
        secret: ByteArray,
        access: VaultAccess = VaultAccess.OPERATIONAL_SERVICE,
    ): VaultId = throw UnsupportedOperationException("This vault does not support deterministic staging")

    /**
     * Throws when no usable secret matches the id, binding and access.
     */
    suspend fun open(
        id: VaultId,
        binding: VaultBinding,
        access: VaultAccess,
    ): SecretMaterial

    suspend fun delete(id: VaultId): Boolean

    /** Destroys the polling copies held for a service. */
    suspend fun destroyPollingCopies(serviceId: ServiceId): Int
}
