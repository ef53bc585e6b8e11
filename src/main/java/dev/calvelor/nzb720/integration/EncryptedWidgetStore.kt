/*
 * Persists the upcoming-media widget snapshot as one encrypted row in widget_config, keyed by a
 * fixed widget id. write encodes the snapshot to UTF-8 text, encrypts it with a fixed
 * associated-data label and replaces any existing row. read fetches that row, decrypts it with the
 * same label and decodes it. Plaintext byte buffers are zeroed after use in both directions.
 */
package dev.calvelor.nzb720.integration

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetSnapshot
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetSnapshotCodec
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetStore
import java.util.Arrays

class EncryptedWidgetStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) : UpcomingMediaWidgetStore {
    /**
     * Returns null when no row exists. Exceptions from decryption or decoding are not caught here
     * and reach the caller.
     */
    override fun read(): UpcomingMediaWidgetSnapshot? {
        database.readableDatabase.query(
            "widget_config",
            arrayOf("config_enc"),
            "widget_id = ?",
            arrayOf(WIDGET_ID.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val encrypted = cursor.getBlob(cursor.getColumnIndexOrThrow("config_enc"))
            val plaintext = cipher.decrypt(CipherEnvelope.fromByteArray(encrypted), AAD)
            return try {
                UpcomingMediaWidgetSnapshotCodec.decode(plaintext.toString(Charsets.UTF_8))
            } finally {
                Arrays.fill(plaintext, 0)
            }
        }
    }

    override fun write(snapshot: UpcomingMediaWidgetSnapshot) {
        val plaintext = UpcomingMediaWidgetSnapshotCodec.encode(snapshot)
            .toByteArray(Charsets.UTF_8)
        val encrypted = try {
            cipher.encrypt(plaintext, AAD).toByteArray()
        } finally {
            Arrays.fill(plaintext, 0)
        }
        // CONFLICT_REPLACE overwrites the row on repeated writes, so this id only ever has one
        // row.
        database.writableDatabase.insertWithOnConflict(
            "widget_config",
            null,
            ContentValues().apply {
                put("widget_id", WIDGET_ID)
                put("config_enc", encrypted)
                put("updated_at", snapshot.updatedAt.toEpochMilli())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    private companion object {
        private const val WIDGET_ID = 720
        /**
         * Must be identical for encrypt and decrypt, because AEAD decryption checks the associated
         * data that was bound at encryption.
         */
        private val AAD = "nzb720-widget-v1".toByteArray(Charsets.UTF_8)
    }
}
