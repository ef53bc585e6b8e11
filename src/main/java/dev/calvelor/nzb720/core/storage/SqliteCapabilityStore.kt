/*
 * Keeps each service's capabilities in the capability table, one row per key, with the value
 * sealed by the AEAD cipher. replace writes a service's whole set in a single transaction.
 * capabilities reads the rows back in key order, decrypting each with AAD rebuilt from the service
 * and that row's key. encode and decode define the record format that both paths share.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import java.time.Instant
import java.util.Base64

/**
 * Replaces a service's complete capability matrix transactionally. Capability keys are stored
 * in plaintext; each value and its explanation are encoded in one canonical record and stored
 * in an encrypted envelope bound to the service and key. Decoded plaintext is zeroed after use.
 */
class SqliteCapabilityStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {
    /**
     * Deletes before inserting, so the stored set becomes exactly the given collection, and an
     * empty collection clears the service. If an encrypt or insert throws,
     * setTransactionSuccessful is skipped, endTransaction rolls back and the previous rows remain.
     */
    suspend fun replace(serviceId: ServiceId, capabilities: Collection<Capability>, probedAt: Instant) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            db.delete("capability", "service_id = ?", arrayOf(serviceId.value))
            for (capability in capabilities) {
                val plaintext = capability.encode()
                val envelope = try {
                    cipher.encrypt(plaintext, aad(serviceId, capability.key)).toByteArray()
                } finally {
                    plaintext.fill(0)
                }
                val row = ContentValues().apply {
                    put("service_id", serviceId.value)
                    put("key", capability.key)
                    put("value_enc", envelope)
                    put("probed_at", probedAt.toEpochMilli())
                }
                db.insertOrThrow("capability", null, row)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns an empty list when the service has no rows. A row that fails to decode throws from
     * require, so no partial list is returned.
     */
    suspend fun capabilities(serviceId: ServiceId): List<Capability> =
        database.readableDatabase.query(
            "capability",
            arrayOf("key", "value_enc"),
            "service_id = ?",
            arrayOf(serviceId.value),
            null,
            null,
            "key ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val key = cursor.getString(cursor.getColumnIndexOrThrow("key"))
                    val envelope = CipherEnvelope.fromByteArray(
                        cursor.getBlob(cursor.getColumnIndexOrThrow("value_enc")),
                    )
                    val plaintext = cipher.decrypt(envelope, aad(serviceId, key))
                    try {
                        add(decode(key, plaintext))
                    } finally {
                        plaintext.fill(0)
                    }
                }
            }
        }

    /**
     * Produces the flag, a bar and the Base64 explanation; for example, available with explanation
     * ok gives 1|b2s=. Base64 stops a bar inside the explanation from splitting the record, and a
     * null explanation becomes an empty part.
     */
    private fun Capability.encode(): ByteArray {
        val explanationBytes = explanation.orEmpty().toByteArray(Charsets.UTF_8)
        val encodedExplanation = Base64.getEncoder().encodeToString(explanationBytes)
        explanationBytes.fill(0)
        return "${if (available) 1 else 0}|$encodedExplanation".toByteArray(Charsets.UTF_8)
    }

    private fun decode(key: String, bytes: ByteArray): Capability {
        // limit = 2 splits only at the first bar, since the Base64 part never contains one.
        val parts = bytes.toString(Charsets.UTF_8).split('|', limit = 2)
        require(parts.size == 2 && parts[0] in setOf("0", "1")) { "Stored capability is invalid" }
        val decodedBytes = Base64.getDecoder().decode(parts[1])
        val decoded = try {
            // Blank explanations decode to null, including the empty one that encode writes for
            // null.
            String(decodedBytes, Charsets.UTF_8).takeIf(String::isNotBlank)
        } finally {
            decodedBytes.fill(0)
        }
        return Capability(key, parts[0] == "1", decoded)
    }

    private fun aad(serviceId: ServiceId, key: String): ByteArray =
        "nzb720-capability-v1\u001f${serviceId.value}\u001f$key".toByteArray(Charsets.UTF_8)
}
