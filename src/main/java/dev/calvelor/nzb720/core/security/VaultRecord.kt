/*
 * Holds one stored secret: id, binding, encrypted envelope, access settings and creation time.
 */
package dev.calvelor.nzb720.core.security

public data class VaultRecord(
    val id: VaultId,
    val binding: VaultBinding,
    val envelope: CipherEnvelope,
    val access: VaultAccess,
    val createdAtEpochMillis: Long,
)
