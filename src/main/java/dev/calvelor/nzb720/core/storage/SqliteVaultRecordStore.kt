/*
 * Stores vault records, each an encrypted nonce and ciphertext pair with its service, endpoint and
 * purpose binding and access mode, as rows of the vault_record table in the shared Nzb720Database.
 * save and find map each field to a column and back, and the auth_bound flag is written from the
 * access mode and checked before the access column when reading. The delete methods remove
 * matching secret_ref rows before vault rows inside one transaction, and the reaper keeps any
 * record still named by a secret_ref row or owned by a service with a protected option.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.CipherEnvelope
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.security.VaultId
import dev.calvelor.nzb720.core.security.VaultRecord
import dev.calvelor.nzb720.core.security.VaultRecordStore

class SqliteVaultRecordStore(
    private val database: Nzb720Database,
) : VaultRecordStore {
    /**
     * insertOrThrow raises an SQLException rather than returning -1 when the row cannot be
     * inserted, so a failed save surfaces to the caller.
     */
    override suspend fun save(record: VaultRecord) {
        database.writableDatabase.insertOrThrow(
            "vault_record", null, ContentValues().apply {
                put("id", record.id.value); put("service_id", record.binding.serviceId.value)
                put("endpoint_id", record.binding.endpointId.value); put("purpose", record.binding.purpose.name)
                put("source_purpose", record.binding.sourcePurpose.name); put("nonce", record.envelope.nonce)
                // auth_bound is 1 only for FOREGROUND_AUTHENTICATED and 0 for every other access
                // mode, and find and deletePollingCopies filter on this column rather than on
                // access.
                put("ciphertext", record.envelope.ciphertext); put("auth_bound", if (record.access == VaultAccess.FOREGROUND_AUTHENTICATED) 1 else 0)
                put("access", record.access.name); put("created_at", record.createdAtEpochMillis)
            }
        )
    }

    /**
     * The query is limited to one row, and an empty cursor yields null.
     */
    override suspend fun find(id: VaultId): VaultRecord? = database.readableDatabase.query(
        "vault_record", null, "id = ?", arrayOf(id.value), null, null, null, "1",
    ).use {
        if (!it.moveToFirst()) return@use null
        // An auth_bound of 1 forces FOREGROUND_AUTHENTICATED whatever the access column holds;
        // otherwise a null access becomes UNATTENDED_POLLING, and an unknown enum name makes
        // valueOf throw.
        VaultRecord(
            id = VaultId(it.string("id")),
            binding = VaultBinding(
                ServiceId(it.string("service_id")),
                EndpointId(it.string("endpoint_id")),
                SecretPurpose.valueOf(it.string("purpose")),
                SecretPurpose.valueOf(it.string("source_purpose")),
            ),
            envelope = CipherEnvelope(it.blob("nonce"), it.blob("ciphertext")),
            access = if (it.int("auth_bound") == 1) VaultAccess.FOREGROUND_AUTHENTICATED
            else it.nullableString("access")?.let(VaultAccess::valueOf) ?: VaultAccess.UNATTENDED_POLLING,
            createdAtEpochMillis = it.long("created_at"),
        )
    }

    override suspend fun delete(id: VaultId): Boolean {
        var removed = false
        // Both deletes share one transaction, and only the vault_record count decides the result,
        // so a VaultId with only secret_ref rows returns false.
        database.writableDatabase.transaction { sql ->
            sql.delete("secret_ref", "vault_id = ?", arrayOf(id.value)); removed = sql.delete("vault_record", "id = ?", arrayOf(id.value)) > 0
        }
        return removed
    }

    /** Removes only secrets which are no longer reachable from any account. */
    suspend fun deleteUnreferencedRecords(
        protectedServiceOptionKeys: Set<String> = emptySet(),
    ): Int {
        // Each protection key must match the service option key pattern, or the call throws before
        // anything is deleted.
        require(protectedServiceOptionKeys.all { it.matches(Regex("[a-z][a-z0-9-]{0,63}")) }) {
            "Vault reaper protection keys are invalid"
        }
        val keys = protectedServiceOptionKeys.sorted()
        // For example, keys {"b","a"} sort to [a,b] and add "AND service_id NOT IN (SELECT
        // service_id FROM service_option WHERE key IN (?,?))", bound to a then b, while an empty
        // set adds nothing and binds no arguments.
        val protection = if (keys.isEmpty()) "" else " AND service_id NOT IN " +
            "(SELECT service_id FROM service_option WHERE key IN " +
            "(${keys.joinToString(",") { "?" }}))"
        return database.writableDatabase.delete(
            "vault_record",
            "id NOT IN (SELECT vault_id FROM secret_ref)$protection",
            keys.toTypedArray(),
        )
    }

    /** Removes copies written for unattended polling; UI-bound secrets are untouched. */
    override suspend fun deletePollingCopies(serviceId: ServiceId): Int {
        var removed = 0
        // Records with auth_bound 1 are kept even when their purpose is POLLING_COPY, and the
        // result counts only removed vault_record rows.
        database.writableDatabase.transaction { sql ->
            sql.delete("secret_ref", "service_id = ? AND purpose = ?", arrayOf(serviceId.value, "POLLING_COPY"))
            removed = sql.delete("vault_record", "service_id = ? AND auth_bound = 0 AND purpose = ?", arrayOf(serviceId.value, "POLLING_COPY"))
        }
        return removed
    }
}
