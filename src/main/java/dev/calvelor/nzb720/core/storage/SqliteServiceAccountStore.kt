/*
 * Persists hosts, endpoints, services, vault-reference slots, service links and service options as
 * SQLite rows. Free-text fields are encrypted with the supplied AEAD cipher, and each ciphertext
 * is bound to a label tuple of table label, row ID and field name. Write methods first check their
 * inputs with require, which throws IllegalArgumentException before any row is touched, and then
 * do all row changes inside one transaction block on the writable database. Read methods query one
 * table each and rebuild model objects through the cursor mappers, decrypting with the same label
 * tuples used when writing.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.AuthenticationKind
import dev.calvelor.nzb720.core.model.EndpointHost
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointPath
import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.EndpointScheme
import dev.calvelor.nzb720.core.model.EndpointSecurityPolicy
import dev.calvelor.nzb720.core.model.HostId
import dev.calvelor.nzb720.core.model.HostProfile
import dev.calvelor.nzb720.core.model.ServiceAccount
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.security.AeadCipher
import dev.calvelor.nzb720.core.security.CipherEnvelope
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultId
import dev.calvelor.nzb720.core.security.VaultRecord
import java.nio.charset.StandardCharsets
import java.time.Instant

/** Shared encrypted store for service accounts and endpoint profiles. */
internal class SqliteServiceAccountStore(
    private val database: Nzb720Database,
    private val cipher: AeadCipher,
) {
    /**
     * Wraps the single endpoint in a list, so the same validation and host, endpoint and service
     * writes as prepare apply.
     */
    suspend fun save(host: HostProfile, endpoint: EndpointProfile, account: ServiceAccount) =
        prepare(host, listOf(endpoint), account)

    /**
     * Writes only the host, endpoint and service rows; existing secret_ref, service_link and
     * service_option rows for the service are left as they are.
     */
    suspend fun prepare(host: HostProfile, endpoints: List<EndpointProfile>, account: ServiceAccount) {
        // Runs before the transaction opens, so an invalid configuration throws without a write.
        validateConfiguration(host, endpoints, account)
        // Host goes first, then endpoints, then the service, each keyed on its own id, so rows it
        // points to by host_id are written before it.
        database.writableDatabase.transaction { sql ->
            sql.upsert("host", hostValues(host), "id = ?", host.id.value)
            endpoints.forEach { endpoint ->
                sql.upsert(
                    "endpoint",
                    endpointValues(endpoint),
                    "id = ?",
                    endpoint.id.value,
                )
            }
            sql.upsert(
                "service",
                serviceValues(account),
                "id = ?",
                account.serviceId.value,
            )
        }
    }

    /**
     * Imports whole configurations with plain inserts, so existing rows are never overwritten; a
     * clash with an existing service throws instead.
     */
    suspend fun addConfigurations(configurations: List<StoredServiceConfiguration>) {
        val services = configurations.map { it.account.serviceId }
        // For example, two configurations that both carry service "a" give 1 distinct ID against a
        // size of 2, so the whole import is rejected.
        require(services.distinct().size == configurations.size) { "Imported service IDs must be unique" }
        configurations.forEach { configuration ->
            validateConfiguration(configuration.host, configuration.endpoints, configuration.account)
            // Each vault reference must name this configuration's service and one of its
            // endpoints, or the import throws before any write.
            require(
                configuration.references.all { reference ->
                    reference.serviceId == configuration.account.serviceId &&
                        configuration.endpoints.any { it.id == reference.endpointId }
                },
            ) { "Vault references must belong to a configured service endpoint" }
        }
        // The duplicate probe and all inserts share one transaction block, so the existence check
        // and the writes run together.
        database.writableDatabase.transaction { sql ->
            configurations.forEach { configuration ->
                val serviceId = configuration.account.serviceId.value
                // Checks the service table for the ID before inserting anything for this
                // configuration; finding a row throws a clear message rather than waiting for an
                // insert to fail.
                val duplicate = sql.rawQuery(
                    "SELECT 1 FROM service WHERE id = ? LIMIT 1",
                    arrayOf(serviceId),
                ).use { it.moveToFirst() }
                if (duplicate) throw IllegalArgumentException("Imported service already exists")
                // insertOrThrow raises an SQLException on any failed insert instead of returning
                // -1.
                sql.insertOrThrow("host", null, hostValues(configuration.host))
                configuration.endpoints.forEach { sql.insertOrThrow("endpoint", null, endpointValues(it)) }
                sql.insertOrThrow("service", null, serviceValues(configuration.account))
                configuration.references.forEach {
                    sql.insertOrThrow("secret_ref", null, referenceValues(it))
                }
            }
            // Links and options are written in a second pass, after every service, host and
            // endpoint row of the batch has been inserted.
            configurations.forEach { configuration ->
                configuration.links.forEach { link ->
                    sql.insertOrThrow("service_link", null, linkValues(link))
                }
                configuration.options.forEach { (key, value) ->
                    sql.insertOrThrow(
                        "service_option",
                        null,
                        optionValues(configuration.account.serviceId, key, value),
                    )
                }
            }
        }
    }

    /**
     * Replaces the full stored configuration of one service; links and options default to empty,
     * which clears any rows previously stored for them.
     */
    suspend fun saveConfiguration(
        host: HostProfile,
        endpoints: List<EndpointProfile>,
        account: ServiceAccount,
        references: List<ServiceVaultReference>,
        links: List<StoredServiceLink> = emptyList(),
        options: Map<String, String> = emptyMap(),
    ) {
        // All checks, including slot uniqueness and option-key format, run before the transaction
        // opens.
        validateSave(host, endpoints, account, references, links, options)
        database.writableDatabase.transaction { sql ->
            sql.saveConfigurationRows(host, endpoints, account, references, links, options)
        }
    }

    /** Upserts vault records and saves the service configuration in one storage transaction. */
    suspend fun saveConfigurationAndVaultRecords(
        configuration: StoredServiceConfiguration,
        vaultRecords: List<VaultRecord>,
    ) {
        // Runs the same checks as saveConfiguration before the extra vault-record rule below.
        validateSave(
            configuration.host,
            configuration.endpoints,
            configuration.account,
            configuration.references,
            configuration.links,
            configuration.options,
        )
        // A vault record is accepted only if its binding names this service and one of its
        // endpoints and its ID matches a vault reference in the new configuration.
        require(
            vaultRecords.all { vault ->
                vault.binding.serviceId == configuration.account.serviceId &&
                    configuration.endpoints.any { it.id == vault.binding.endpointId } &&
                    configuration.references.any { it.id == vault.id }
            },
        ) { "Vault records must belong to active predecessor references" }
        // Vault records are written before the configuration rows, in the same transaction block.
        database.writableDatabase.transaction { sql ->
            vaultRecords.forEach { vault ->
                sql.upsert(
                    "vault_record",
                    ContentValues().apply {
                        put("id", vault.id.value)
                        put("service_id", vault.binding.serviceId.value)
                        put("endpoint_id", vault.binding.endpointId.value)
                        put("purpose", vault.binding.purpose.name)
                        put("source_purpose", vault.binding.sourcePurpose.name)
                        put("nonce", vault.envelope.nonce)
                        put("ciphertext", vault.envelope.ciphertext)
                        // auth_bound is 1 only for FOREGROUND_AUTHENTICATED access; the access
                        // name is also stored in full in the next column.
                        put("auth_bound", if (vault.access == VaultAccess.FOREGROUND_AUTHENTICATED) 1 else 0)
                        put("access", vault.access.name)
                        put("created_at", vault.createdAtEpochMillis)
                    },
                    "id = ?",
                    vault.id.value,
                )
            }
            // Same row replacement as saveConfiguration, so the new secret_ref rows point at the
            // vault records written just above.
            sql.saveConfigurationRows(
                configuration.host,
                configuration.endpoints,
                configuration.account,
                configuration.references,
                configuration.links,
                configuration.options,
            )
        }
    }

    /**
     * Gathers every check that saveConfiguration and saveConfigurationAndVaultRecords need; each
     * failure throws IllegalArgumentException with its own message.
     */
    private fun validateSave(
        host: HostProfile,
        endpoints: List<EndpointProfile>,
        account: ServiceAccount,
        references: List<ServiceVaultReference>,
        links: List<StoredServiceLink>,
        options: Map<String, String>,
    ) {
        validateConfiguration(host, endpoints, account)
        // Rejects any reference whose service differs from the account or whose endpoint is not
        // among those given.
        require(
            references.all { reference ->
                reference.serviceId == account.serviceId && endpoints.any { it.id == reference.endpointId }
            },
        ) { "Vault references must belong to a configured service endpoint" }
        // A slot is identified by endpoint, purpose and source purpose.
        require(
            references.groupBy { listOf(it.endpointId, it.purpose.name, it.sourcePurpose.name) }
                .values.all { it.size == 1 },
        ) { "Only one active vault reference is allowed per endpoint credential slot" }
        // Only outgoing links of this service may be saved, since saveConfigurationRows clears and
        // rewrites links by source_service_id.
        require(links.all { it.sourceServiceId == account.serviceId }) {
            "Service links belong to another source"
        }
        // A key starts with a lowercase letter, then up to 63 lowercase letters, digits or
        // hyphens, so 64 characters at most: "sync-interval" passes, while "Sync" and "1x" fail.
        require(options.keys.all { it.matches(Regex("[a-z][a-z0-9-]{0,63}")) }) {
            "Service option key is invalid"
        }
    }

    /**
     * Runs inside the caller's transaction. The host, endpoint and service rows are upserted on
     * id, while secret_ref, service_link and service_option rows of this service are deleted and
     * then inserted again from the arguments.
     */
    private fun SQLiteDatabase.saveConfigurationRows(
        host: HostProfile,
        endpoints: List<EndpointProfile>,
        account: ServiceAccount,
        references: List<ServiceVaultReference>,
        links: List<StoredServiceLink>,
        options: Map<String, String>,
    ) {
        upsert("host", hostValues(host), "id = ?", host.id.value)
        endpoints.forEach { upsert("endpoint", endpointValues(it), "id = ?", it.id.value) }
        upsert("service", serviceValues(account), "id = ?", account.serviceId.value)
        // Clearing before inserting means references left out of the list disappear, and a reused
        // vault ID does not clash with its earlier row.
        delete("secret_ref", "service_id = ?", arrayOf(account.serviceId.value))
        references.forEach { insertOrThrow("secret_ref", null, referenceValues(it)) }
        delete(
            "service_link",
            "source_service_id = ?",
            arrayOf(account.serviceId.value),
        )
        links.forEach { insertOrThrow("service_link", null, linkValues(it)) }
        delete(
            "service_option",
            "service_id = ?",
            arrayOf(account.serviceId.value),
        )
        options.forEach { (key, value) ->
            insertOrThrow(
                "service_option",
                null,
                optionValues(account.serviceId, key, value),
            )
        }
        // Drop endpoints of this host that are no longer part of the configuration.
        val endpointIds = endpoints.map { it.id }
        // With endpoints e1 and e2 this builds "host_id = ? AND id NOT IN (?,?)";
        // validateConfiguration keeps the list non-empty, so the IN clause always has at least one
        // placeholder.
        val predicate = buildString {
            append("host_id = ?")
            append(" AND id NOT IN (")
            append(endpointIds.joinToString(",") { "?" })
            append(")")
        }
        // The first bound argument is the account's host ID, which validation requires to equal
        // host.id, followed by one ID per placeholder in order.
        delete(
            "endpoint",
            predicate,
            arrayOf(account.hostId.value) + endpointIds.map { it.value }.toTypedArray(),
        )
    }

    /**
     * Shared by every write path to check that endpoints and the service all belong to the given
     * host.
     */
    private fun validateConfiguration(
        host: HostProfile,
        endpoints: List<EndpointProfile>,
        account: ServiceAccount,
    ) {
        // An empty list is rejected here, which also keeps the NOT IN clause in
        // saveConfigurationRows from being empty.
        require(endpoints.isNotEmpty()) { "At least one endpoint is required" }
        require(endpoints.all { it.hostId == host.id }) { "Endpoints must belong to the supplied host" }
        require(endpoints.map { it.id }.distinct().size == endpoints.size) { "Endpoint IDs must be unique" }
        require(account.hostId == host.id) { "Service must belong to the supplied host" }
    }

    /**
     * Reads at most one row, LIMIT "1", and returns null when none matches; building the account
     * also queries secret_ref for its authentication kind.
     */
    suspend fun account(serviceId: ServiceId): ServiceAccount? =
        database.readableDatabase.query("service", null, "id = ?", arrayOf(serviceId.value), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) accountFrom(cursor) else null }

    suspend fun endpoint(endpointId: EndpointId): EndpointProfile? =
        database.readableDatabase.query("endpoint", null, "id = ?", arrayOf(endpointId.value), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) endpointFrom(cursor) else null }

    suspend fun host(hostId: HostId): HostProfile? =
        database.readableDatabase.query("host", null, "id = ?", arrayOf(hostId.value), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) hostFrom(cursor) else null }

    /**
     * Lists service IDs in ascending order.
     */
    suspend fun serviceIds(): List<ServiceId> =
        database.readableDatabase
            .query("service", arrayOf("id"), null, null, null, null, "id ASC")
            .use { cursor ->
                buildList {
                    // moveToNext returns false on an empty result, so no rows gives an empty list.
                    while (cursor.moveToNext()) {
                        // Rows whose ID cannot be read are skipped.
                        runCatching { ServiceId(cursor.string("id")) }.getOrNull()?.let(::add)
                    }
                }
            }

    /**
     * Reads the service, host, endpoints, references, links and options inside one transaction on
     * the readable database, so all parts come from one consistent state.
     */
    suspend fun configurationTransactionally(serviceId: ServiceId): StoredServiceConfiguration? {
        val database = database.readableDatabase
        // The helper reads below fetch readableDatabase again, so they all run within this
        // transaction.
        database.beginTransaction()
        try {
            val account = account(serviceId)
            if (account == null) {
                // A missing service still marks the transaction successful before returning null.
                database.setTransactionSuccessful()
                return null
            }
            // A service whose host row is gone throws IllegalArgumentException from
            // requireNotNull; setTransactionSuccessful runs only after every part is built.
            return StoredServiceConfiguration(
                host = requireNotNull(host(account.hostId)) { "Legacy host is missing" },
                endpoints = endpoints(account.hostId),
                account = account,
                references = vaultReferenceSlots(account.serviceId),
                links = links(account.serviceId),
                options = options(account.serviceId),
            ).also { database.setTransactionSuccessful() }
        } finally {
            // Runs on every path, including exceptions; if the transaction was not marked
            // successful, it is rolled back.
            database.endTransaction()
        }
    }

    /**
     * Each service is read in its own transaction; mapNotNull drops any service that has vanished
     * between the ID listing and its read.
     */
    suspend fun configurationsTransactionally(): List<StoredServiceConfiguration> {
        return serviceIds().mapNotNull { serviceId ->
            configurationTransactionally(serviceId)
        }
    }

    /**
     * Any row whose type or label cannot be mapped makes the whole call throw, unlike serviceIds
     * which skips bad rows.
     */
    suspend fun accounts(): List<ServiceAccount> =
        database.readableDatabase.query("service", null, null, null, null, null, "id ASC")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(accountFrom(cursor)) } }

    /**
     * The CASE sorts LOCAL endpoints first, then PRIMARY, then every other role, with ties broken
     * by ascending id.
     */
    suspend fun endpoints(hostId: HostId): List<EndpointProfile> =
        database.readableDatabase.query("endpoint", null, "host_id = ?", arrayOf(hostId.value), null, null, "CASE role WHEN 'LOCAL' THEN 0 WHEN 'PRIMARY' THEN 1 ELSE 2 END, id ASC")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(endpointFrom(cursor)) } }

    /**
     * Keeps only ID and purposes, dropping the endpoint, service and metadata of each slot.
     */
    suspend fun vaultReferences(serviceId: ServiceId): List<VaultSecretReference> =
        vaultReferenceSlots(serviceId).map { reference ->
            VaultSecretReference(
                id = reference.id,
                purpose = reference.purpose,
                sourcePurpose = reference.sourcePurpose,
            )
        }

    /**
     * Rows are ordered by endpoint, purpose and source purpose, matching the slot key used in
     * validateSave; metadata is decrypted only when the column is not null.
     */
    suspend fun vaultReferenceSlots(serviceId: ServiceId): List<ServiceVaultReference> =
        database.readableDatabase.query(
            "secret_ref",
            arrayOf("endpoint_id", "purpose", "source_purpose", "vault_id", "metadata_enc"),
            "service_id = ?", arrayOf(serviceId.value), null, null, "endpoint_id ASC, purpose ASC, source_purpose ASC",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(
            ServiceVaultReference(
                id = VaultId(cursor.string("vault_id")),
                serviceId = serviceId,
                endpointId = EndpointId(cursor.string("endpoint_id")),
                purpose = SecretPurpose.valueOf(cursor.string("purpose")),
                sourcePurpose = SecretPurpose.valueOf(cursor.string("source_purpose")),
                metadata = cursor.nullableBlob("metadata_enc")?.let { decrypted(it, "secret-ref", cursor.string("vault_id"), "metadata") },
            ),
        ) } }

    /**
     * Returns outgoing links of the given source, ordered by role and then by target.
     */
    suspend fun links(sourceServiceId: ServiceId): List<StoredServiceLink> =
        database.readableDatabase.query("service_link", arrayOf("role", "target_service_id"), "source_service_id = ?", arrayOf(sourceServiceId.value), null, null, "role ASC, target_service_id ASC")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(StoredServiceLink(sourceServiceId, cursor.string("role"), ServiceId(cursor.string("target_service_id")))) } }

    /**
     * Each value is decrypted with the key as part of its label tuple, so a value moved under
     * another key or service fails to decrypt.
     */
    suspend fun options(serviceId: ServiceId): Map<String, String> =
        database.readableDatabase.query("service_option", arrayOf("key", "value_enc"), "service_id = ?", arrayOf(serviceId.value), null, null, "key ASC")
            .use { cursor -> buildMap { while (cursor.moveToNext()) {
                val key = cursor.string("key")
                put(key, decrypted(cursor.blob("value_enc"), "service-option", serviceId.value, key))
            } } }

    /**
     * Returns false when the service is unknown, without opening a write transaction.
     */
    suspend fun delete(serviceId: ServiceId): Boolean {
        // The account is read first to learn its host ID, which the host cleanup below needs after
        // the service row is gone.
        val account = account(serviceId) ?: return false
        var deleted = false
        database.writableDatabase.transaction { sql ->
            deleted = sql.delete("service", "id = ?", arrayOf(serviceId.value)) > 0
            // Counts the services still on the host after the delete; for example, a host with two
            // services keeps its row until the second one is deleted.
            val remaining = sql.rawQuery("SELECT COUNT(*) FROM service WHERE host_id = ?", arrayOf(account.hostId.value)).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
            // The host goes with its last service.
            if (remaining == 0) sql.delete("host", "id = ?", arrayOf(account.hostId.value))
        }
        // Reflects only whether the service row itself was removed.
        return deleted
    }

    /**
     * Maps a link to its three columns with no encryption.
     */
    private fun linkValues(link: StoredServiceLink) = ContentValues().apply {
        put("source_service_id", link.sourceServiceId.value)
        put("role", link.role)
        put("target_service_id", link.targetServiceId.value)
    }

    /**
     * The value is encrypted under ("service-option", service ID, key), the same tuple options()
     * passes when decrypting.
     */
    private fun optionValues(serviceId: ServiceId, key: String, value: String) = ContentValues().apply {
        put("service_id", serviceId.value)
        put("key", key)
        put("value_enc", encrypted(value, "service-option", serviceId.value, key))
    }

    /**
     * The reference ID is written to both id and vault_id, and metadata stays null when absent.
     */
    private fun referenceValues(reference: ServiceVaultReference) = ContentValues().apply {
        put("id", reference.id.value)
        put("service_id", reference.serviceId.value)
        put("endpoint_id", reference.endpointId.value)
        put("purpose", reference.purpose.name)
        put("source_purpose", reference.sourcePurpose.name)
        put("vault_id", reference.id.value)
        put("metadata_enc", reference.metadata?.let { encrypted(it, "secret-ref", reference.id.value, "metadata") })
    }

    /**
     * Name, Wake-on-LAN MAC and broadcast are encrypted under the host ID with the field labels
     * "name", "mac" and "broadcast"; endpoint_policy is stored in plain text.
     */
    private fun hostValues(host: HostProfile) = ContentValues().apply {
        put("id", host.id.value)
        put("name_enc", encrypted(host.name, "host", host.id.value, "name"))
        put("endpoint_policy", host.endpointPolicy)
        put("wol_mac_enc", host.wakeOnLanMac?.let { encrypted(it, "host", host.id.value, "mac") })
        put("wol_broadcast_enc", host.wakeOnLanBroadcast?.let { encrypted(it, "host", host.id.value, "broadcast") })
    }

    /**
     * Host, base path and rewrite path are encrypted under the endpoint ID; role, port, trust
     * record ID and the cleartext opt-in flag stay plain.
     */
    private fun endpointValues(endpoint: EndpointProfile) = ContentValues().apply {
        put("id", endpoint.id.value)
        put("host_id", endpoint.hostId.value)
        put("role", endpoint.role.name)
        // The scheme is stored in lowercase, and endpointFrom uppercases it again before valueOf.
        put("scheme", endpoint.scheme.name.lowercase())
        put("host_enc", encrypted(endpoint.host.value, "endpoint", endpoint.id.value, "host"))
        put("port", endpoint.port)
        put("base_path_enc", encrypted(endpoint.basePath.value, "endpoint", endpoint.id.value, "base"))
        put("rewrite_enc", endpoint.rewritePath?.let { encrypted(it.value, "endpoint", endpoint.id.value, "rewrite") })
        put("trust_id", endpoint.security.trustRecordId)
        // Stored as 1 or 0, and endpointFrom treats only 1 as opted in.
        put("http_opt_in", if (endpoint.security.cleartextOptedIn) 1 else 0)
    }

    /**
     * Probe and sync times are stored as epoch milliseconds, or null when absent; label and
     * version are encrypted under the service ID.
     */
    private fun serviceValues(account: ServiceAccount) = ContentValues().apply {
        put("id", account.serviceId.value)
        put("host_id", account.hostId.value)
        put("type", account.kind.name)
        put("label_enc", encrypted(account.label, "service", account.serviceId.value, "label"))
        put("version_enc", account.version?.let { encrypted(it, "service", account.serviceId.value, "version") })
        put("last_probe", account.lastProbeAt?.toEpochMilli())
        put("last_sync", account.lastSyncAt?.toEpochMilli())
        put("status", account.status)
        put("polling_enabled", if (account.unattendedPollingEnabled) 1 else 0)
    }

    /**
     * Builds an account from the current cursor row; the authentication kind is not a column here
     * but is derived from the service's secret_ref rows.
     */
    private fun accountFrom(cursor: Cursor) = ServiceAccount(
        serviceId = ServiceId(cursor.string("id")),
        hostId = HostId(cursor.string("host_id")),
        kind = ServiceKind.valueOf(cursor.string("type")),
        label = decrypted(cursor.blob("label_enc"), "service", cursor.string("id"), "label"),
        authentication = authenticationFor(ServiceId(cursor.string("id"))),
        version = cursor.nullableBlob("version_enc")?.let { decrypted(it, "service", cursor.string("id"), "version") },
        lastProbeAt = cursor.nullableLong("last_probe")?.let(Instant::ofEpochMilli),
        lastSyncAt = cursor.nullableLong("last_sync")?.let(Instant::ofEpochMilli),
        status = cursor.string("status"),
        unattendedPollingEnabled = cursor.int("polling_enabled") == 1,
    )

    // Derives the authentication kind from the stored secret purposes.
    private fun authenticationFor(serviceId: ServiceId): AuthenticationKind {
        // Collects the distinct purposes of every reference stored for the service; an unknown
        // purpose name makes valueOf throw.
        val purposes = database.readableDatabase.query(
            "secret_ref",
            arrayOf("purpose"),
            "service_id = ?",
            arrayOf(serviceId.value),
            null,
            null,
            null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(SecretPurpose.valueOf(cursor.string("purpose"))) } }
        // Checks run in priority order: for example, {API_KEY, USERNAME, PASSWORD} gives API_KEY,
        // and {USERNAME, PASSWORD, COOKIE} gives BASIC, while USERNAME alone falls through to the
        // later checks.
        return when {
            SecretPurpose.API_KEY in purposes -> AuthenticationKind.API_KEY
            SecretPurpose.USERNAME in purposes && SecretPurpose.PASSWORD in purposes -> {
                AuthenticationKind.BASIC
            }
            SecretPurpose.COOKIE in purposes -> AuthenticationKind.COOKIE
            SecretPurpose.CUSTOM_HEADER in purposes -> AuthenticationKind.CUSTOM_HEADER
            else -> AuthenticationKind.NONE
        }
    }

    /**
     * Reverses endpointValues, decrypting each field with the endpoint's ID and the same field
     * label.
     */
    private fun endpointFrom(cursor: Cursor) = EndpointProfile(
        id = EndpointId(cursor.string("id")),
        hostId = HostId(cursor.string("host_id")),
        role = EndpointRole.valueOf(cursor.string("role")),
        scheme = EndpointScheme.valueOf(cursor.string("scheme").uppercase()),
        host = EndpointHost(decrypted(cursor.blob("host_enc"), "endpoint", cursor.string("id"), "host")),
        port = cursor.int("port"),
        basePath = EndpointPath(decrypted(cursor.blob("base_path_enc"), "endpoint", cursor.string("id"), "base")),
        rewritePath = cursor.nullableBlob("rewrite_enc")?.let { EndpointPath(decrypted(it, "endpoint", cursor.string("id"), "rewrite")) },
        security = EndpointSecurityPolicy(cursor.int("http_opt_in") == 1, cursor.nullableString("trust_id")),
    )

    /**
     * Reverses hostValues; a null MAC or broadcast column stays null without a decryption attempt.
     */
    private fun hostFrom(cursor: Cursor) = HostProfile(
        id = HostId(cursor.string("id")),
        name = decrypted(cursor.blob("name_enc"), "host", cursor.string("id"), "name"),
        endpointPolicy = cursor.string("endpoint_policy"),
        wakeOnLanMac = cursor.nullableBlob("wol_mac_enc")?.let { decrypted(it, "host", cursor.string("id"), "mac") },
        wakeOnLanBroadcast = cursor.nullableBlob("wol_broadcast_enc")?.let { decrypted(it, "host", cursor.string("id"), "broadcast") },
    )

    /**
     * Encodes the text as UTF-8 and encrypts it with the label tuple as associated data, so
     * decryption needs the identical tuple.
     */
    private fun encrypted(value: String, vararg aad: String): ByteArray {
        val input = value.toByteArray(StandardCharsets.UTF_8)
        // The plaintext byte copy is zeroed in the finally block, whether or not encryption
        // succeeds.
        return try { cipher.encrypt(input, bytes(*aad)).toByteArray() } finally { input.fill(0) }
    }

    /**
     * Parses the stored bytes into an envelope and decrypts them with the label tuple; the
     * plaintext bytes are zeroed once the String has been built.
     */
    private fun decrypted(value: ByteArray, vararg aad: String): String =
        cipher.decrypt(CipherEnvelope.fromByteArray(value), bytes(*aad)).let { plain ->
            try { String(plain, StandardCharsets.UTF_8) } finally { plain.fill(0) }
        }
}
