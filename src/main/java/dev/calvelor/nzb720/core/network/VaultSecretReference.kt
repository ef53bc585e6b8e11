package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultId

/** Reference to a secret stored in the vault. */
data class VaultSecretReference(
    val id: VaultId,
    val purpose: SecretPurpose,
    val sourcePurpose: SecretPurpose = purpose,
)
