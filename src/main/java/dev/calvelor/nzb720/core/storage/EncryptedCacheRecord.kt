/*
 * Holds the key, retention time, size and optional expiry of one encrypted cache entry;
 * construction rejects blank keys and negative sizes.
 */
package dev.calvelor.nzb720.core.storage

import java.time.Instant

/** Transport-neutral ciphertext metadata used for deterministic retention planning. */
data class EncryptedCacheRecord(
    val key: String,
    val retainedAt: Instant,
    val encryptedBytes: Long,
    val expiresAt: Instant? = null,
) {
    init {
        require(key.isNotBlank()) { "Cache record key cannot be blank" }
        require(encryptedBytes >= 0) { "Cache record size cannot be negative" }
    }
}
