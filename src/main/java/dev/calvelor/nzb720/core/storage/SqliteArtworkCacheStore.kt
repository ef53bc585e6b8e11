/*
 * Stores artwork bytes in the artwork_cache table as two AEAD envelopes, one for a length record
 * and one for the body, both authenticated against the key HMAC, service and configuration
 * generation. put validates and encrypts the bytes, then inserts with CONFLICT_REPLACE and trims
 * in the same transaction so the most recently retained rows stay within the entry and byte
 * limits. get decrypts both envelopes, checks the length record against the body, returns a copy
 * and can refresh retained_at so the entry ranks higher in later trims. sweep deletes rows whose
 * generation no longer matches the caller's current map, and remove and clear delete by key or
 * everything.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.supportedArtworkBytes
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import java.time.Instant

class SqliteArtworkCacheStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {
    /**
     * Returns null when no row matches the key, service and generation, or when the row has
     * expired. An expires_at at or before now counts as expired, so an entry expiring exactly at
     * now is not returned.
     */
    fun get(
        keyHmac: ByteArray,
        serviceId: ServiceId,
        generation: String,
        now: Instant,
        updateRetention: Boolean = true,
    ): ArtworkCacheEntry? {
        requireKey(keyHmac)
        // The blob key is matched by comparing SQLite's hex(key_hmac), which is uppercase, with
        // the uppercase hex from sqlHex; the limit of 1 keeps only the first matching row.
        val entry = database.readableDatabase.query(
            "artwork_cache",
            arrayOf("expires_at", "metadata_enc", "body_enc"),
            "hex(key_hmac) = ? AND service_id = ? AND configuration_generation = ?",
            arrayOf(keyHmac.sqlHex(), serviceId.value, generation),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // A NULL expires_at means the entry never expires; otherwise the stored epoch
            // milliseconds become an Instant.
            val expiresAt = cursor.takeUnless { it.isNull(0) }?.getLong(0)?.let(Instant::ofEpochMilli)
            if (expiresAt != null && !expiresAt.isAfter(now)) return@use null
            // The AAD is rebuilt from the same identity put used, and each column adds its own
            // suffix, so an envelope copied to another row or column does not authenticate.
            val aad = artworkAad(keyHmac, serviceId, generation)
            val metadata = cipher.decrypt(CipherEnvelope.fromByteArray(cursor.getBlob(1)), aad + METADATA_SUFFIX)
            val body = cipher.decrypt(CipherEnvelope.fromByteArray(cursor.getBlob(2)), aad + BODY_SUFFIX)
            try {
                // The metadata must read exactly v1 followed by the body length, for example
                // v1:2048 for a 2048-byte body. A mismatch or unsupported bytes makes require
                // throw IllegalArgumentException rather than return null.
                require(metadata.toString(Charsets.US_ASCII) == "v1:${body.size}")
                require(supportedArtworkBytes(body))
                // The caller gets a copy because finally zeroes both decrypted arrays, even when a
                // check throws.
                ArtworkCacheEntry(bytes = body.copyOf(), expiresAt = expiresAt)
            } finally {
                metadata.fill(0)
                body.fill(0)
            }
        }

        // A refreshed retained_at moves the entry up the trim order. The update matches on key
        // alone, so it touches every row with this key, whatever the service or generation.
        if (entry != null && updateRetention) {
            val retention = ContentValues().apply { put("retained_at", now.toEpochMilli()) }
            database.writableDatabase.update(
                "artwork_cache",
                retention,
                "hex(key_hmac) = ?",
                arrayOf(keyHmac.sqlHex()),
            )
        }
        return entry
    }

    /**
     * Stores bytes under the given identity. retainedAt sets the trim order, and a null expiresAt
     * stores NULL, which get never treats as expired.
     */
    fun put(
        keyHmac: ByteArray,
        serviceId: ServiceId,
        generation: String,
        bytes: ByteArray,
        retainedAt: Instant,
        expiresAt: Instant?,
    ) {
        requireKey(keyHmac)
        require(generation.isNotBlank())
        // The body must pass supportedArtworkBytes and be at most 4 MiB, which is 4,194,304 bytes.
        require(supportedArtworkBytes(bytes) && bytes.size <= 4 * 1024 * 1024)
        val aad = artworkAad(keyHmac, serviceId, generation)
        val metadata = "v1:${bytes.size}".toByteArray(Charsets.US_ASCII)
        // Encrypting a copy lets finally zero the plaintext without clearing the caller's array.
        val plaintextBody = bytes.copyOf()
        val metadataEnvelope: ByteArray
        val bodyEnvelope: ByteArray
        try {
            metadataEnvelope = cipher.encrypt(metadata, aad + METADATA_SUFFIX).toByteArray()
            bodyEnvelope = cipher.encrypt(plaintextBody, aad + BODY_SUFFIX).toByteArray()
        } finally {
            metadata.fill(0)
            plaintextBody.fill(0)
        }

        val row = ContentValues().apply {
            put("key_hmac", keyHmac.copyOf())
            put("service_id", serviceId.value)
            put("configuration_generation", generation)
            put("retained_at", retainedAt.toEpochMilli())
            if (expiresAt != null) put("expires_at", expiresAt.toEpochMilli()) else putNull("expires_at")
            put("metadata_enc", metadataEnvelope)
            put("body_enc", bodyEnvelope)
        }
        // Insert and trim run in one transaction block, so trim counts the new row.
        // CONFLICT_REPLACE removes any existing row that clashes on a unique constraint before the
        // insert.
        database.writableDatabase.transaction { sql ->
            sql.insertWithOnConflict("artwork_cache", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            trim(sql)
        }
    }

    /**
     * Deletes each row whose service is absent from current or mapped to a different generation.
     * For example, with current = {a: g2}, rows (a, g1) and (b, g1) are removed and (a, g2) is
     * kept. Each delete removes all rows of that service and generation pair while the cursor is
     * still open.
     */
    fun sweep(current: Map<ServiceId, String>) {
        database.writableDatabase.transaction { sql ->
            sql.query("artwork_cache", arrayOf("service_id", "configuration_generation"), null, null, null, null, null)
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        val serviceId = cursor.getString(0)
                        val generation = cursor.getString(1)
                        if (current[ServiceId(serviceId)] != generation) {
                            sql.delete(
                                "artwork_cache",
                                "service_id = ? AND configuration_generation = ?",
                                arrayOf(serviceId, generation),
                            )
                        }
                    }
                }
        }
    }

    /**
     * Deletes every row with this key across all services and generations, and returns true if at
     * least one row was removed.
     */
    fun remove(keyHmac: ByteArray): Boolean {
        requireKey(keyHmac)
        return database.writableDatabase.delete(
            "artwork_cache",
            "hex(key_hmac) = ?",
            arrayOf(keyHmac.sqlHex()),
        ) > 0
    }

    fun clear(): Int = database.writableDatabase.delete("artwork_cache", null, null)

    /**
     * Walks rows from newest retained to oldest, using the hex key descending as a tie-break, and
     * keeps running totals of rows and envelope bytes. Once either total passes its limit, that
     * row and every later one are marked. The byte total never shrinks, so a row that crosses 64
     * MiB also dooms every older row after it, however small.
     */
    private fun trim(database: SQLiteDatabase) {
        val doomed = database.rawQuery(
            "SELECT hex(key_hmac), length(metadata_enc) + length(body_enc) FROM artwork_cache " +
                "ORDER BY retained_at DESC, hex(key_hmac) DESC",
            null,
        ).use { cursor ->
            val remove = mutableListOf<String>()
            var entries = 0
            var bytes = 0L
            while (cursor.moveToNext()) {
                entries += 1
                // Negative lengths are counted as zero.
                bytes += cursor.getLong(1).coerceAtLeast(0L)
                if (entries > MAX_DISK_ENTRIES || bytes > MAX_DISK_BYTES) remove += cursor.getString(0)
            }
            remove
        }
        // Keys are collected first and deleted only after the cursor is closed.
        doomed.forEach { key -> database.delete("artwork_cache", "hex(key_hmac) = ?", arrayOf(key)) }
    }

    private fun requireKey(keyHmac: ByteArray) {
        // 32 bytes is the HMAC-SHA256 output length; keys of any other size throw
        // IllegalArgumentException.
        require(keyHmac.size == 32) { "Artwork cache keys must be full HMAC-SHA256 values" }
    }

    private companion object {
        // Bounds on the persistent artwork cache; the most recently retained entries are kept.
        const val MAX_DISK_ENTRIES = 256
        /**
         * 64 MiB, measured on the encrypted envelope lengths rather than the plaintext.
         */
        const val MAX_DISK_BYTES = 64L * 1024L * 1024L
        /**
         * A 0x1f separator and a label give the metadata and body envelopes different AAD, so
         * neither decrypts from the other's column.
         */
        val METADATA_SUFFIX = byteArrayOf(0x1f) + "metadata".toByteArray(Charsets.US_ASCII)
        val BODY_SUFFIX = byteArrayOf(0x1f) + "body".toByteArray(Charsets.US_ASCII)
    }
}
