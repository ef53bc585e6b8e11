/*
 * Result of decrypting an archive: the plain payload, or Invalid.
 */
package dev.calvelor.nzb720.features.settings

sealed interface ArchiveDecryptionResult {
    data class Decrypted(val payload: ByteArray) : ArchiveDecryptionResult
    data object Invalid : ArchiveDecryptionResult
}
