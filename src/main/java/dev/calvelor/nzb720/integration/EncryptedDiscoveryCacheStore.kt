/*
 * Adapts a SQLite search cache to the discovery cache interface; each operation parses the key's
 * hex HMAC into bytes and uses it with the key's source to address the entry.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.storage.SqliteSearchCacheStore
import dev.calvelor.nzb720.service.discovery.DiscoveryCacheKey
import dev.calvelor.nzb720.service.discovery.DiscoveryCacheRecord
import dev.calvelor.nzb720.service.discovery.DiscoveryCacheStore
import java.time.Instant

class EncryptedDiscoveryCacheStore(
    private val cache: SqliteSearchCacheStore,
) : DiscoveryCacheStore {
    /**
     * Copies the cached bytes into the record so the caller never holds the entry's own array; a
     * null entry gives a null record.
     */
    override suspend fun read(key: DiscoveryCacheKey, now: Instant): DiscoveryCacheRecord? =
        cache.get(key.source, key.hmacHex.toBytes(), now)?.let { entry ->
            DiscoveryCacheRecord(entry.value.copyOf(), entry.expiresAt)
        }

    override suspend fun write(key: DiscoveryCacheKey, bytes: ByteArray, expiresAt: Instant) {
        cache.put(key.source, key.hmacHex.toBytes(), bytes, expiresAt)
    }
}
