/*
 * Stores timeline events for items in a SQLite table and encrypts the summary, download id and
 * details one field at a time with an AEAD cipher. Each write goes through upsert inside a
 * transaction. Upsert checks the event, redacts its text, encrypts the fields, then updates the
 * matching row by remote event id or dedupe hash, inserting only when nothing matched. Reads query
 * by item or by service and decode each row, rebuilding each field's associated data from the
 * row's plain columns before decrypting.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.model.TimelineValue
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import dev.calvelor.nzb720.core.security.DefaultDiagnosticRedactor
import java.time.Instant

class SqliteTimelineStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {
    /**
     * Every upsert runs in one transaction, so a single rejected event, such as one with a blank
     * dedupe hash, rolls back the whole batch.
     */
    suspend fun upsertAll(events: Collection<TimelineEvent>) {
        database.writableDatabase.timelineTransaction { db ->
            events.forEach { upsert(db, it) }
        }
    }

    /**
     * Only the item's SERVER_HISTORY rows are deleted, so rows of other provenances survive. An
     * empty collection passes the check and simply clears that server history. A failure during
     * the writes rolls the delete back too.
     */
    suspend fun replaceServerEvents(item: ItemRef, events: Collection<TimelineEvent>) {
        require(
            events.all {
                it.item == item && it.provenance == EventProvenance.SERVER_HISTORY
            },
        ) { "Authoritative replacement accepts only server events for the selected item" }
        database.writableDatabase.timelineTransaction { db ->
            db.delete(
                "timeline_event",
                "service_id = ? AND item_kind = ? AND item_id = ? AND provenance = ?",
                arrayOf(
                    item.serviceId.value,
                    item.kind.name,
                    item.remoteId.value,
                    EventProvenance.SERVER_HISTORY.name,
                ),
            )
            events.forEach { upsert(db, it) }
        }
    }

    /**
     * SQL orders newest first so that a limit keeps the most recent rows. The loaded list is then
     * re-sorted with TimelineOrdering. Unlike migrationPage, a row that fails to decode or decrypt
     * throws here.
     */
    suspend fun events(item: ItemRef, limit: Int? = null): List<TimelineEvent> {
        require(limit == null || limit > 0) { "Timeline limit must be positive" }
        return database.readableDatabase.query(
            "timeline_event",
            null,
            "service_id = ? AND item_kind = ? AND item_id = ?",
            arrayOf(item.serviceId.value, item.kind.name, item.remoteId.value),
            null,
            null,
            "event_at DESC, remote_event_id DESC",
            limit?.toString(),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.toTimelineEvent()) }
                .sortedWith(TimelineOrdering)
        }
    }

    /**
     * Reads one page of a service's events using SQLite's "offset,limit" form.
     */
    suspend fun migrationPage(
        serviceId: ServiceId,
        offset: Int,
        limit: Int,
    ): LegacyTimelineMigrationPage {
        // Pages hold 1 to 200 rows. Offset 0 with limit 200 reads the first 200 rows of the
        // service.
        require(offset >= 0 && limit in 1..200) { "Legacy timeline migration page is invalid" }
        // Counts every row read, including undecodable ones. With 200 rows read and 3 failing,
        // rows has 197 entries and scanned is 200.
        var scanned = 0
        val rows = database.readableDatabase.query(
            "timeline_event",
            null,
            "service_id = ?",
            arrayOf(serviceId.value),
            null,
            null,
            "event_at DESC, remote_event_id DESC",
            "$offset,$limit",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    scanned++
                    // Rows that fail to decode are counted as scanned but skipped.
                    runCatching { cursor.toTimelineEvent() }.getOrNull()?.let(::add)
                }
            }
        }
        return LegacyTimelineMigrationPage(rows, scanned)
    }

    /**
     * Returns the number of deleted rows across all services.
     */
    suspend fun clearAll(): Int = database.writableDatabase.delete("timeline_event", null, null)

    /**
     * Removes rows of every provenance for the item and returns how many were deleted.
     */
    suspend fun clear(item: ItemRef): Int = database.writableDatabase.delete(
        "timeline_event",
        "service_id = ? AND item_kind = ? AND item_id = ?",
        arrayOf(item.serviceId.value, item.kind.name, item.remoteId.value),
    )

    private fun upsert(db: SQLiteDatabase, event: TimelineEvent) {
        // Keeps the event's own service id and its item's service id equal, because the lookup
        // keys use the item's service and the associated data uses the event's.
        require(event.item.serviceId == event.serviceId) {
            "Timeline event must be isolated to its service"
        }
        require(event.dedupeHash.isNotBlank()) { "Timeline events require a dedupe hash" }
        // Redaction runs before encryption, so the stored and later decrypted summary and text
        // details are the redacted forms.
        val safeEvent = event.sanitized()
        val values = ContentValues().apply {
            put("service_id", safeEvent.serviceId.value)
            put("remote_event_id", safeEvent.remoteEventId)
            put("item_kind", safeEvent.item.kind.name)
            put("item_id", safeEvent.item.remoteId.value)
            put("parent_id", safeEvent.item.parentId?.value)
            put("event_at", safeEvent.eventAt.toEpochMilli())
            put("received_at", safeEvent.receivedAt.toEpochMilli())
            put("type", safeEvent.type.name)
            put("provenance", safeEvent.provenance.name)
            // The associated data comes from serviceId and remoteEventId or dedupeHash. Reading
            // rebuilds it from the same columns, so these values must stay unchanged for the row
            // to decrypt.
            put("download_id_enc", safeEvent.downloadId?.encrypt(safeEvent.timelineAad("download")))
            put("summary_enc", safeEvent.summary.encrypt(safeEvent.timelineAad("summary")))
            val details = EncryptedCodecs.encodeTimelineDetails(safeEvent.details)
            // The encoded details buffer is zeroed even if encryption throws.
            try {
                put(
                    "details_enc",
                    cipher.encrypt(details, safeEvent.timelineAad("details")).toByteArray(),
                )
            } finally {
                details.fill(0)
            }
            put("dedupe_hash", safeEvent.dedupeHash)
        }
        // Events with a remote id match on service, item and that id. Events without one match on
        // service, item and dedupe hash. Either way, resending an event overwrites its row instead
        // of adding a second one.
        val updated = if (safeEvent.remoteEventId != null) {
            db.update(
                "timeline_event",
                values,
                "service_id = ? AND item_kind = ? AND item_id = ? AND remote_event_id = ?",
                arrayOf(
                    safeEvent.serviceId.value,
                    safeEvent.item.kind.name,
                    safeEvent.item.remoteId.value,
                    safeEvent.remoteEventId,
                ),
            )
        } else {
            db.update(
                "timeline_event",
                values,
                "service_id = ? AND item_kind = ? AND item_id = ? AND dedupe_hash = ?",
                arrayOf(
                    safeEvent.serviceId.value,
                    safeEvent.item.kind.name,
                    safeEvent.item.remoteId.value,
                    safeEvent.dedupeHash,
                ),
            )
        }
        // The insert happens only when no row was updated. insertOrThrow raises on a constraint
        // failure instead of returning -1, which aborts the surrounding transaction.
        if (updated == 0) db.insertOrThrow("timeline_event", null, values)
    }

    /**
     * A first event is built from plain columns with an empty summary because timelineAad needs
     * its serviceId, remoteEventId and dedupeHash. The copy then fills in the decrypted fields.
     * valueOf throws on an enum name it does not know.
     */
    private fun Cursor.toTimelineEvent(): TimelineEvent {
        val event = TimelineEvent(
            serviceId = ServiceId(stringColumn("service_id")),
            remoteEventId = nullableStringColumn("remote_event_id"),
            item = ItemRef(
                ServiceId(stringColumn("service_id")),
                ItemKind.valueOf(stringColumn("item_kind")),
                RemoteId(stringColumn("item_id")),
                nullableStringColumn("parent_id")?.let(::RemoteId),
            ),
            eventAt = Instant.ofEpochMilli(longColumn("event_at")),
            receivedAt = Instant.ofEpochMilli(longColumn("received_at")),
            type = TimelineEventType.valueOf(stringColumn("type")),
            provenance = EventProvenance.valueOf(stringColumn("provenance")),
            summary = "",
            dedupeHash = stringColumn("dedupe_hash"),
        )
        return event.copy(
            summary = blobColumn("summary_enc").decrypt(event.timelineAad("summary")),
            downloadId = nullableBlobColumn("download_id_enc")?.decrypt(event.timelineAad("download")),
            details = blobColumn("details_enc").decryptDetails(event.timelineAad("details")),
        )
    }

    /**
     * Only Text detail values are redacted; every other TimelineValue passes through unchanged.
     */
    private fun TimelineEvent.sanitized(): TimelineEvent = copy(
        summary = DefaultDiagnosticRedactor.redact(summary),
        details = details.mapValues { (_, value) ->
            if (value is TimelineValue.Text) {
                TimelineValue.Text(DefaultDiagnosticRedactor.redact(value.value))
            } else {
                value
            }
        },
    )

    /**
     * The plaintext bytes are zeroed after encryption, including when it fails.
     */
    private fun String.encrypt(aad: ByteArray): ByteArray {
        val bytes = toByteArray()
        return try {
            cipher.encrypt(bytes, aad).toByteArray()
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * The decrypted buffer is zeroed once the String is built, but the returned String itself is
     * not cleared.
     */
    private fun ByteArray.decrypt(aad: ByteArray): String {
        val bytes = cipher.decrypt(CipherEnvelope.fromByteArray(this), aad)
        return try {
            String(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Decoding works on the decrypted buffer, which is zeroed afterwards whether decoding succeeds
     * or throws.
     */
    private fun ByteArray.decryptDetails(aad: ByteArray): Map<String, TimelineValue> {
        val bytes = cipher.decrypt(CipherEnvelope.fromByteArray(this), aad)
        return try {
            EncryptedCodecs.decodeTimelineDetails(bytes)
        } finally {
            bytes.fill(0)
        }
    }
}
