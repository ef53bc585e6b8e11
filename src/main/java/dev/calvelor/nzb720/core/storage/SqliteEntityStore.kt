/*
 * Stores entity snapshots in the entity table, with the payload and etag encrypted under
 * associated data built from the item's reference. Writes go through upsert inside one
 * transaction, which encodes the snapshot, encrypts it and zeroes the plaintext. Reads go through
 * toSnapshot, which decrypts, decodes and zeroes the plaintext. Service id, kind, parent, sort
 * time and coarse state stay in plain columns so queries can filter and order on them.
 * migrationPage skips rows that fail to decode, while list lets the failure propagate.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import java.time.Instant

internal class SqliteEntityStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {
    /**
     * If any snapshot fails, the whole batch is rolled back, so no snapshot from the call is kept.
     */
    suspend fun upsertAll(snapshots: Collection<EntitySnapshot>) {
        database.writableDatabase.entityTransaction {
            snapshots.forEach { upsert(it) }
        }
    }

    suspend fun migrationPage(
        serviceId: ServiceId,
        offset: Int,
        limit: Int,
    ): LegacyEntityMigrationPage {
        // The SQL limit is "offset,count", so offset 40 with limit 20 reads rows 41 to 60 in sort
        // order.
        require(offset >= 0 && limit in 1..200) { "Legacy entity migration page is invalid" }
        var scanned = 0
        val decodable = buildList {
            database.readableDatabase.query(
                "entity",
                null,
                "service_id = ?",
                arrayOf(serviceId.value),
                null,
                null,
                "sort_time DESC, id DESC",
                "$offset,$limit",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // scanned counts every row read, including rows that fail to decode, so it can
                    // exceed the size of decodable.
                    scanned++
                    runCatching { cursor.toSnapshot() }.getOrNull()?.let(::add)
                }
            }
        }
        return LegacyEntityMigrationPage(decodable, scanned)
    }

    suspend fun clearAll(): Int =
        database.writableDatabase.delete("entity", null, null)

    /**
     * Returns true when at least one row matched the reference.
     */
    suspend fun delete(ref: ItemRef): Boolean = database.writableDatabase.delete(
        "entity",
        "service_id = ? AND kind = ? AND remote_id = ?",
        arrayOf(ref.serviceId.value, ref.kind.name, ref.remoteId.value),
    ) > 0

    suspend fun list(serviceId: ServiceId, kinds: Set<ItemKind> = emptySet()): List<EntitySnapshot> {
        // An empty set applies no kind filter. Two kinds give " AND kind IN (?,?)", and their
        // names follow the service id in args in the same order.
        val kindClause = if (kinds.isEmpty()) "" else " AND kind IN (${kinds.joinToString(",") { "?" }})"
        val args = buildList {
            add(serviceId.value)
            addAll(kinds.map { it.name })
        }.toTypedArray()
        return database.readableDatabase.query(
            "entity",
            null,
            "service_id = ?$kindClause",
            args,
            null,
            null,
            "sort_time DESC, id DESC",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toSnapshot()) } }
    }

    /**
     * Tries an update keyed by service, kind and remote id, and inserts only when no row matched.
     * If insertOrThrow fails, the exception rolls back the enclosing transaction.
     */
    private fun SQLiteDatabase.upsert(snapshot: EntitySnapshot) {
        val encodedPayload = EncryptedCodecs.encodeEntityPayload(snapshot)
        val envelope = try {
            cipher.encrypt(
                encodedPayload,
                entityAad(snapshot.ref),
            )
        } finally {
            // The plaintext encoding is zeroed even when encryption throws.
            encodedPayload.fill(0)
        }
        val values = ContentValues().apply {
            put("service_id", snapshot.ref.serviceId.value)
            put("kind", snapshot.ref.kind.name)
            put("remote_id", snapshot.ref.remoteId.value)
            // An explicit snapshot parentId wins over the one in the reference.
            put("parent_id", (snapshot.parentId ?: snapshot.ref.parentId)?.value)
            put("sort_time", snapshot.sortTime?.toEpochMilli())
            put("state", snapshot.coarseState)
            put("state_enc", envelope.toByteArray())
            // etag_enc is always written as null; toSnapshot takes the etag from the decrypted
            // payload.
            put("etag_enc", null as ByteArray?)
            put("updated_at", snapshot.updatedAt.toEpochMilli())
        }
        if (update(
                "entity",
                values,
                "service_id = ? AND kind = ? AND remote_id = ?",
                arrayOf(snapshot.ref.serviceId.value, snapshot.ref.kind.name, snapshot.ref.remoteId.value),
            ) == 0
        ) {
            insertOrThrow("entity", null, values)
        }
    }

    /**
     * The reference is rebuilt from the row's columns before decryption, because entityAad must
     * see the same service, kind and remote id used when the row was written. An unknown kind name
     * makes ItemKind.valueOf throw.
     */
    private fun Cursor.toSnapshot(): EntitySnapshot {
        val ref = ItemRef(
            serviceId = ServiceId(string("service_id")),
            kind = ItemKind.valueOf(string("kind")),
            remoteId = RemoteId(string("remote_id")),
            parentId = nullableString("parent_id")?.let { RemoteId(it) },
        )
        val decoded = cipher.decrypt(
            CipherEnvelope.fromByteArray(blob("state_enc")),
            entityAad(ref),
        ).let { decrypted ->
            try {
                EncryptedCodecs.decodeEntityPayload(decrypted)
            } finally {
                // The decrypted bytes are zeroed whether or not decoding succeeds.
                decrypted.fill(0)
            }
        }
        return EntitySnapshot(
            ref = ref,
            parentId = ref.parentId,
            sortTime = nullableLong("sort_time")?.let(Instant::ofEpochMilli),
            coarseState = string("state"),
            payload = decoded.payload,
            etag = decoded.etag,
            updatedAt = Instant.ofEpochMilli(long("updated_at")),
        )
    }
}
