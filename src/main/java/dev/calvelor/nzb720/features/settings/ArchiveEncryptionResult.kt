/*
 * Result of encrypting an archive: the envelope bytes, a general failure, or input too large.
 */
package dev.calvelor.nzb720.features.settings

sealed interface ArchiveEncryptionResult {
    data class Encrypted(val envelope: ByteArray) : ArchiveEncryptionResult
    data object Failed : ArchiveEncryptionResult
    data object TooLarge : ArchiveEncryptionResult
}
