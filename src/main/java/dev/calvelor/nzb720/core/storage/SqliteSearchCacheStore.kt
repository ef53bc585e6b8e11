/*
 * Caches encrypted search results in the search_cache table, keyed by source and an HMAC of the
 * query. put seals a copy of the value with associated data derived from the source and key, then
 * updates the matching row or inserts one inside a transaction. get matches the same pair, treats
 * expired entries as absent, and decrypts with the same associated data. clearExpired deletes rows
 * whose expiry is before the given time.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.CacheEntry
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import java.time.Instant
import java.util.Arrays

class SqliteSearchCacheStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {

    suspend fun put(source: String, keyHmac: ByteArray, value: ByteArray, expiresAt: Instant) {
        require(source.isNotBlank()) { "Cache source cannot be blank" }
        // Keys shorter than 16 bytes are rejected.
        require(keyHmac.size >= 16) { "Cache key must be an HMAC, not a raw search term" }
        // The value is copied so that zeroing after encryption leaves the caller's array intact.
        val plaintext = value.copyOf()
        val encrypted = try {
            cipher.encrypt(plaintext, cacheAad(source, keyHmac))
        } finally {
            Arrays.fill(plaintext, 0)
        }
        val values = ContentValues().apply {
            put("source", source)
            put("key_hmac", keyHmac.copyOf())
            put("result_enc", encrypted.toByteArray())
            put("expires_at", expiresAt.toEpochMilli())
        }
        // Rows are matched by comparing hex(key_hmac) with the key's hex text; when nothing
        // matches, the insert replaces any row it conflicts with.
        database.writableDatabase.transaction { sql ->
            val updated = sql.update(
                "search_cache",
                values,
                "source = ? AND hex(key_hmac) = ?",
                arrayOf(source, keyHmac.toSqlHex()),
            )
            if (updated == 0) {
                sql.insertWithOnConflict("search_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    suspend fun get(source: String, keyHmac: ByteArray, now: Instant): CacheEntry<ByteArray>? =
        database.readableDatabase.query(
            "search_cache",
            null,
            "source = ? AND hex(key_hmac) = ?",
            arrayOf(source, keyHmac.toSqlHex()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                val expiresAt = Instant.ofEpochMilli(cursor.long("expires_at"))
                // Only a strictly earlier expiry counts as stale: with expiresAt at 1000 ms and
                // now at 1000 ms, the entry is still returned.
                if (expiresAt < now) {
                    null
                } else {
                    val value = cipher.decrypt(
                        CipherEnvelope.fromByteArray(cursor.blob("result_enc")),
                        cacheAad(source, keyHmac),
                    )
                    // updatedAt reports the read time, not when the entry was written.
                    CacheEntry(
                        value = value,
                        updatedAt = now,
                        expiresAt = expiresAt,
                    )
                }
            }
        }

    /**
     * Returns the number of deleted rows; it uses the same strict comparison as get, so rows
     * expiring exactly at now are kept.
     */
    suspend fun clearExpired(now: Instant): Int = database.writableDatabase.delete(
        "search_cache",
        "expires_at < ?",
        arrayOf(now.toEpochMilli().toString()),
    )
}
