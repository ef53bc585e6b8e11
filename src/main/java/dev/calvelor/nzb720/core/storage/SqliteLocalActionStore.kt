/*
 * Persists local action observations in the local_action table and reads them back as timeline
 * events for one item. upsert redacts text details and encrypts the command id and details, each
 * bound to its own label from localAad. It then updates the row by id, or inserts one when nothing
 * matched. timelineEvents selects an item's rows, rebuilds each observation, decrypts its sealed
 * columns with the same labels, and sorts the events with TimelineOrdering. Plaintext byte buffers
 * are zeroed once each cipher call finishes.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.Cursor
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.model.TimelineValue
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import dev.calvelor.nzb720.core.security.DefaultDiagnosticRedactor
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Arrays

class SqliteLocalActionStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {

    suspend fun upsert(action: LocalActionObservation) {
        val target = action.item
        // An item, when present, must share the action's service, because reads rebuild the item
        // from the single service_id column.
        require(target == null || target.serviceId == action.serviceId) {
            "Action target must use its action service"
        }
        // Only Text detail values pass through the diagnostic redactor; other kinds are stored
        // unchanged before the map is serialized for encryption.
        val encodedDetails = EncryptedCodecs.encodeTimelineDetails(
            action.details.mapValues { (_, value) ->
                if (value is TimelineValue.Text) {
                    TimelineValue.Text(DefaultDiagnosticRedactor.redact(value.value))
                } else {
                    value
                }
            },
        )
        val values = ContentValues().apply {
            put("id", action.id.value)
            put("service_id", action.serviceId.value)
            put("item_kind", action.item?.kind?.name)
            put("item_id", action.item?.remoteId?.value)
            put("type", action.type.name)
            put("requested_at", action.requestedAt.toEpochMilli())
            put("completed_at", action.completedAt?.toEpochMilli())
            put("outcome", action.outcome?.name)
            // A null command id leaves the column null; otherwise it is sealed under the "command"
            // label, so it decrypts only with that same label.
            put("command_id_enc", action.commandId?.let { encryptLocal(it, action.localAad("command")) })
            // The serialized details are zeroed in finally, even if encryption throws.
            put("details_enc", try {
                cipher.encrypt(encodedDetails, action.localAad("details")).toByteArray()
            } finally {
                Arrays.fill(encodedDetails, 0)
            })
        }
        // update returns the number of rows changed; zero means no row with this id exists yet, so
        // insertOrThrow adds one and throws on a constraint failure.
        val updated = database.writableDatabase.update(
            "local_action",
            values,
            "id = ?",
            arrayOf(action.id.value),
        )
        if (updated == 0) {
            database.writableDatabase.insertOrThrow("local_action", null, values)
        }
    }

    /**
     * SQL orders rows by requested_at descending, but the returned order is whatever
     * TimelineOrdering gives.
     */
    suspend fun timelineEvents(item: ItemRef): List<TimelineEvent> = database.readableDatabase.query(
        "local_action",
        null,
        "service_id = ? AND item_kind = ? AND item_id = ?",
        arrayOf(item.serviceId.value, item.kind.name, item.remoteId.value),
        null,
        null,
        "requested_at DESC",
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // Rows that toLocalAction rejects, or that asTimelineEvent maps to null, are
                // dropped.
                cursor.toLocalAction()?.asTimelineEvent()?.let { add(it) }
            }
        }.sortedWith(TimelineOrdering)
    }

    private fun Cursor.toLocalAction(): LocalActionObservation? {
        // Rows without an item kind or item id return null and so never reach the timeline.
        val itemKind = this.nullableString("item_kind")?.let(ItemKind::valueOf) ?: return null
        val remoteItemId = this.nullableString("item_id")?.let(::RemoteId) ?: return null
        // The observation is built first without its sealed fields so that localAad can be derived
        // from the other fields; copy then fills in the decrypted command id and details.
        val action = LocalActionObservation(
            id = ActionId(string("id")),
            serviceId = ServiceId(string("service_id")),
            item = ItemRef(ServiceId(string("service_id")), itemKind, remoteItemId),
            type = ActionType.valueOf(string("type")),
            requestedAt = Instant.ofEpochMilli(long("requested_at")),
            completedAt = nullableLong("completed_at")?.let(Instant::ofEpochMilli),
            outcome = nullableString("outcome")?.let(ActionOutcome::valueOf),
            commandId = null,
            details = emptyMap(),
        )
        return action.copy(
            commandId = nullableBlob("command_id_enc")?.let { decryptLocal(it, action.localAad("command")) },
            details = decryptLocalDetails(blob("details_enc"), action.localAad("details")),
        )
    }

    /**
     * Encodes as UTF-8, seals, and returns the envelope bytes, zeroing the UTF-8 copy whether or
     * not encryption succeeds.
     */
    private fun encryptLocal(value: String, aad: ByteArray): ByteArray {
        val plaintext = value.toByteArray(StandardCharsets.UTF_8)
        return try {
            cipher.encrypt(plaintext, aad).toByteArray()
        } finally {
            Arrays.fill(plaintext, 0)
        }
    }

    /**
     * Reverses encryptLocal; the decrypted bytes are zeroed after being copied into the String.
     */
    private fun decryptLocal(value: ByteArray, aad: ByteArray): String {
        val plaintext = cipher.decrypt(CipherEnvelope.fromByteArray(value), aad)
        return try {
            String(plaintext, StandardCharsets.UTF_8)
        } finally {
            Arrays.fill(plaintext, 0)
        }
    }

    /**
     * Decrypts the details blob and decodes it back into a map, zeroing the plaintext afterwards.
     */
    private fun decryptLocalDetails(value: ByteArray, aad: ByteArray): Map<String, TimelineValue> {
        val plaintext = cipher.decrypt(CipherEnvelope.fromByteArray(value), aad)
        return try {
            EncryptedCodecs.decodeTimelineDetails(plaintext)
        } finally {
            Arrays.fill(plaintext, 0)
        }
    }
}
