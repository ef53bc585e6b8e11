/*
 * Holds the SQLite schema as plain SQL strings: a full create list for a new database at the
 * current version, a drop list for tests, and one upgrade step per later version. A caller that
 * opens the database passes the stored and target versions to migrate, along with a function that
 * runs one SQL string. migrationStatements checks that version pair and joins the matching steps
 * in ascending version order. Every upgrade step ends by writing its own version into the
 * schema_meta row, and the create list writes '7' there, so that row records which version the
 * tables match. The object holds no state beyond these fixed lists and runs no SQL itself.
 */
package dev.calvelor.nzb720.core.storage

/**
 * A singleton whose lists are built once when it is first accessed. The same instances are then
 * handed to every caller.
 */
object Nzb720Schema {
    /**
     * The newest version this code can produce. It is the upper bound checked in
     * migrationStatements, and it must agree with the '7' literal inserted by createStatements and
     * with the highest key in migrations. Raising it therefore means adding a migrations entry for
     * the new number, extending createStatements to the same end state, and updating both version
     * literals.
     */
    const val VERSION = 7

    // Complete schema for a fresh database; dropStatementsForTests removes it again in reverse dependency order.
    val createStatements: List<String> = listOf(
        """
CREATE TABLE host (
    id TEXT PRIMARY KEY NOT NULL,
    name_enc BLOB NOT NULL,
    endpoint_policy TEXT NOT NULL,
    wol_mac_enc BLOB,
    wol_broadcast_enc BLOB
)
""".trimIndent(),
        """
CREATE TABLE endpoint (
    id TEXT PRIMARY KEY NOT NULL,
    host_id TEXT NOT NULL REFERENCES host(id) ON DELETE CASCADE,
    role TEXT NOT NULL,
    scheme TEXT NOT NULL CHECK (scheme IN ('https', 'http')),
    host_enc BLOB NOT NULL,
    port INTEGER NOT NULL CHECK (port BETWEEN 1 AND 65535),
    base_path_enc BLOB NOT NULL,
    rewrite_enc BLOB,
    trust_id TEXT,
    http_opt_in INTEGER NOT NULL DEFAULT 0 CHECK (http_opt_in IN (0, 1))
)
""".trimIndent(),
        "CREATE INDEX endpoint_host_idx ON endpoint(host_id, role)",
        """
CREATE TABLE service (
    id TEXT PRIMARY KEY NOT NULL,
    host_id TEXT NOT NULL REFERENCES host(id) ON DELETE CASCADE,
    type TEXT NOT NULL,
    label_enc BLOB NOT NULL,
    version_enc BLOB,
    last_probe INTEGER,
    last_sync INTEGER,
    status TEXT NOT NULL,
    polling_enabled INTEGER NOT NULL DEFAULT 0 CHECK (polling_enabled IN (0, 1))
)
""".trimIndent(),
        "CREATE INDEX service_host_idx ON service(host_id, type)",
        "CREATE TABLE foreground_refresh_state(service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, configuration_generation TEXT NOT NULL, facet TEXT NOT NULL, last_success_at INTEGER, last_attempt_at INTEGER, failure_count INTEGER NOT NULL DEFAULT 0, retry_after INTEGER, PRIMARY KEY(service_id, configuration_generation, facet)) WITHOUT ROWID",
        "CREATE TABLE artwork_cache(key_hmac BLOB PRIMARY KEY NOT NULL, service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, configuration_generation TEXT NOT NULL, retained_at INTEGER NOT NULL, expires_at INTEGER, metadata_enc BLOB NOT NULL, body_enc BLOB NOT NULL)",
        "CREATE INDEX artwork_cache_retained_idx ON artwork_cache(retained_at)",
        """
CREATE TABLE service_link (
    source_service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    role TEXT NOT NULL,
    target_service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    PRIMARY KEY(source_service_id, role, target_service_id)
) WITHOUT ROWID
""".trimIndent(),
        "CREATE INDEX service_link_target_idx ON service_link(target_service_id, role)",
        """
CREATE TABLE service_option (
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    key TEXT NOT NULL,
    value_enc BLOB NOT NULL,
    PRIMARY KEY(service_id, key)
) WITHOUT ROWID
""".trimIndent(),
        """
CREATE TABLE secret_ref (
    id TEXT PRIMARY KEY NOT NULL,
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    endpoint_id TEXT NOT NULL REFERENCES endpoint(id) ON DELETE CASCADE,
    purpose TEXT NOT NULL,
    source_purpose TEXT NOT NULL,
    vault_id TEXT NOT NULL,
    metadata_enc BLOB,
    UNIQUE(service_id, purpose, vault_id),
    UNIQUE(service_id, endpoint_id, purpose, source_purpose)
)
""".trimIndent(),
        "CREATE UNIQUE INDEX secret_ref_slot_idx ON secret_ref(service_id, endpoint_id, purpose, source_purpose)",
        """
CREATE TABLE capability (
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    key TEXT NOT NULL,
    value_enc BLOB NOT NULL,
    probed_at INTEGER NOT NULL,
    PRIMARY KEY(service_id, key)
) WITHOUT ROWID
""".trimIndent(),
        """
CREATE TABLE entity (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    kind TEXT NOT NULL,
    remote_id TEXT NOT NULL,
    parent_id TEXT,
    sort_time INTEGER,
    state TEXT NOT NULL,
    state_enc BLOB NOT NULL,
    etag_enc BLOB,
    updated_at INTEGER NOT NULL,
    UNIQUE(service_id, kind, remote_id)
)
""".trimIndent(),
        "CREATE INDEX entity_parent_idx ON entity(service_id, kind, parent_id)",
        "CREATE INDEX entity_sort_idx ON entity(service_id, kind, sort_time DESC)",
        """
CREATE TABLE timeline_event (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    remote_event_id TEXT,
    item_kind TEXT NOT NULL,
    item_id TEXT NOT NULL,
    parent_id TEXT,
    event_at INTEGER NOT NULL,
    received_at INTEGER NOT NULL,
    type TEXT NOT NULL,
    provenance TEXT NOT NULL,
    download_id_enc BLOB,
    summary_enc BLOB NOT NULL,
    details_enc BLOB NOT NULL,
    dedupe_hash TEXT NOT NULL,
    UNIQUE(service_id, item_kind, item_id, remote_event_id)
)
""".trimIndent(),
        "CREATE UNIQUE INDEX timeline_dedupe_idx ON timeline_event(service_id, item_kind, item_id, dedupe_hash)",
        "CREATE INDEX timeline_item_idx ON timeline_event(service_id, item_kind, item_id, event_at DESC)",
        "CREATE INDEX timeline_parent_idx ON timeline_event(service_id, parent_id, event_at DESC)",
        "CREATE INDEX timeline_received_idx ON timeline_event(service_id, received_at DESC)",
        """
CREATE TABLE local_action (
    id TEXT PRIMARY KEY NOT NULL,
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    item_kind TEXT,
    item_id TEXT,
    type TEXT NOT NULL,
    requested_at INTEGER NOT NULL,
    completed_at INTEGER,
    outcome TEXT,
    command_id_enc BLOB,
    details_enc BLOB NOT NULL
)
""".trimIndent(),
        "CREATE INDEX local_action_item_idx ON local_action(service_id, item_kind, item_id, requested_at DESC)",
        """
CREATE TABLE sync_cursor (
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    stream TEXT NOT NULL,
    cursor_enc BLOB NOT NULL,
    last_full_reconcile INTEGER NOT NULL,
    PRIMARY KEY(service_id, stream)
) WITHOUT ROWID
""".trimIndent(),
        """
CREATE TABLE search_token (
    token_hmac BLOB NOT NULL,
    entity_row_id INTEGER NOT NULL REFERENCES entity(id) ON DELETE CASCADE,
    PRIMARY KEY(token_hmac, entity_row_id)
) WITHOUT ROWID
""".trimIndent(),
        "CREATE INDEX search_entity_idx ON search_token(entity_row_id)",
        """
CREATE TABLE search_cache (
    source TEXT NOT NULL,
    key_hmac BLOB NOT NULL,
    result_enc BLOB NOT NULL,
    expires_at INTEGER NOT NULL,
    PRIMARY KEY(source, key_hmac)
) WITHOUT ROWID
""".trimIndent(),
        """
CREATE TABLE dashboard_config (
    id TEXT PRIMARY KEY NOT NULL,
    position INTEGER NOT NULL,
    enabled INTEGER NOT NULL CHECK (enabled IN (0, 1)),
    config_enc BLOB NOT NULL
)
""".trimIndent(),
        """
CREATE TABLE notification_seen (
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    event_key_hmac BLOB NOT NULL,
    seen_at INTEGER NOT NULL,
    PRIMARY KEY(service_id, event_key_hmac)
) WITHOUT ROWID
""".trimIndent(),
        """
CREATE TABLE widget_config (
    widget_id INTEGER PRIMARY KEY NOT NULL,
    config_enc BLOB NOT NULL,
    updated_at INTEGER NOT NULL
)
""".trimIndent(),
        """
CREATE TABLE vault_record (
    id TEXT PRIMARY KEY NOT NULL,
    service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE,
    endpoint_id TEXT NOT NULL REFERENCES endpoint(id) ON DELETE CASCADE,
    purpose TEXT NOT NULL,
    source_purpose TEXT NOT NULL,
    nonce BLOB NOT NULL,
    ciphertext BLOB NOT NULL,
    auth_bound INTEGER NOT NULL CHECK (auth_bound IN (0, 1)),
    access TEXT,
    created_at INTEGER NOT NULL
)
""".trimIndent(),
        """
CREATE TABLE schema_meta (
    key TEXT PRIMARY KEY NOT NULL,
    value TEXT NOT NULL
) WITHOUT ROWID
""".trimIndent(),
        "INSERT INTO schema_meta(key, value) VALUES ('schema_version', '7')",
    )

    /**
     * Tables that hold foreign keys are dropped before the tables they point to, ending with host.
     * Indexes are not listed because SQLite removes a table's indexes when it drops the table. IF
     * EXISTS lets the list run against an empty or partly created database without failing on a
     * missing table.
     */
    val dropStatementsForTests: List<String> = listOf(
        "DROP TABLE IF EXISTS schema_meta",
        "DROP TABLE IF EXISTS vault_record",
        "DROP TABLE IF EXISTS widget_config",
        "DROP TABLE IF EXISTS notification_seen",
        "DROP TABLE IF EXISTS dashboard_config",
        "DROP TABLE IF EXISTS search_cache",
        "DROP TABLE IF EXISTS search_token",
        "DROP TABLE IF EXISTS sync_cursor",
        "DROP TABLE IF EXISTS local_action",
        "DROP TABLE IF EXISTS timeline_event",
        "DROP TABLE IF EXISTS entity",
        "DROP TABLE IF EXISTS capability",
        "DROP TABLE IF EXISTS artwork_cache",
        "DROP TABLE IF EXISTS foreground_refresh_state",
        "DROP TABLE IF EXISTS secret_ref",
        "DROP TABLE IF EXISTS service_option",
        "DROP TABLE IF EXISTS service_link",
        "DROP TABLE IF EXISTS service",
        "DROP TABLE IF EXISTS endpoint",
        "DROP TABLE IF EXISTS host",
    )

    /**
     * Returns the SQL needed to move from oldVersion to newVersion by concatenating migrations[v]
     * for each v from oldVersion + 1 up to newVersion. For example, (4, 7) yields the 9 statements
     * of step 5, the 3 of step 6 and the 4 of step 7, which is 16 in total, in that order. A
     * database already at the target, such as (7, 7), gives the empty range 8..7 and so an empty
     * list.
     */
    fun migrationStatements(oldVersion: Int, newVersion: Int): List<String> {
        // Version 1 is the lowest stored version accepted, and it needs no entry of its own
        // because the range starts at oldVersion + 1. A value of 0 or below fails here with
        // IllegalArgumentException before any statement is produced.
        require(oldVersion >= 1) { "Unknown database version $oldVersion" }
        // Downgrades are rejected rather than treated as a no-op. Equal versions pass and produce
        // the empty list described above.
        require(newVersion >= oldVersion) { "Database version cannot move backwards" }
        // Stops a request for a schema newer than VERSION, for which no steps exist here. This
        // check fails before any migrations lookup is attempted.
        require(newVersion <= VERSION) { "Database version $newVersion is newer than this app" }
        // The range ascends, so each step runs against the tables left by the one before it. For
        // example, step 3 fills secret_ref.endpoint_id from vault_record, and step 6 reads
        // vault_record.auth_bound to fill the new access column with 'FOREGROUND_AUTHENTICATED'
        // when it is 1 and 'UNATTENDED_POLLING' otherwise. A version inside the range with no map
        // entry throws IllegalStateException through checkNotNull, and no partial list is
        // returned.
        return (oldVersion + 1..newVersion).flatMap { version ->
            checkNotNull(migrations[version]) { "No reviewed migration exists for schema $version" }
        }
    }

    /**
     * Builds the whole statement list before the first call to execute. An invalid version pair or
     * a missing step therefore throws without running any SQL. After that the statements go to
     * execute one at a time, in order, each exactly once. An exception thrown by execute stops the
     * rest, and this method adds no transaction of its own around them.
     */
    fun migrate(oldVersion: Int, newVersion: Int, execute: (String) -> Unit) {
        // Each string is a single statement, so execute is called once per statement. In step 5,
        // for instance, that means the copy into timeline_event_v5, the drop of the old table, the
        // rename, and then the four timeline indexes. The indexes must be recreated after the
        // rename because dropping the old table removed the ones attached to it.
        migrationStatements(oldVersion, newVersion).forEach(execute)
    }

    // Statements that upgrade from the previous version, keyed by the version they reach.
    private val migrations: Map<Int, List<String>> = mapOf(
        2 to listOf(
            "CREATE INDEX timeline_received_idx ON timeline_event(service_id, received_at DESC)",
            "UPDATE schema_meta SET value = '2' WHERE key = 'schema_version'",
        ),
        3 to listOf(
            "ALTER TABLE service ADD COLUMN polling_enabled INTEGER NOT NULL DEFAULT 0 CHECK (polling_enabled IN (0, 1))",
            "ALTER TABLE secret_ref ADD COLUMN endpoint_id TEXT",
            "ALTER TABLE secret_ref ADD COLUMN source_purpose TEXT",
            "ALTER TABLE secret_ref ADD COLUMN metadata_enc BLOB",
            "ALTER TABLE vault_record ADD COLUMN source_purpose TEXT",
            "UPDATE vault_record SET source_purpose = purpose",
            "UPDATE secret_ref SET endpoint_id = (SELECT endpoint_id FROM vault_record WHERE vault_record.id = secret_ref.vault_id), source_purpose = purpose",
            "CREATE UNIQUE INDEX secret_ref_slot_idx ON secret_ref(service_id, endpoint_id, purpose, source_purpose)",
            "UPDATE schema_meta SET value = '3' WHERE key = 'schema_version'",
        ),
        4 to listOf(
            "CREATE TABLE service_link(source_service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, role TEXT NOT NULL, target_service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, PRIMARY KEY(source_service_id, role, target_service_id)) WITHOUT ROWID",
            "CREATE INDEX service_link_target_idx ON service_link(target_service_id, role)",
            "CREATE TABLE service_option(service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, key TEXT NOT NULL, value_enc BLOB NOT NULL, PRIMARY KEY(service_id, key)) WITHOUT ROWID",
            "UPDATE schema_meta SET value = '4' WHERE key = 'schema_version'",
        ),
        5 to listOf(
            "CREATE TABLE timeline_event_v5(id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, remote_event_id TEXT, item_kind TEXT NOT NULL, item_id TEXT NOT NULL, parent_id TEXT, event_at INTEGER NOT NULL, received_at INTEGER NOT NULL, type TEXT NOT NULL, provenance TEXT NOT NULL, download_id_enc BLOB, summary_enc BLOB NOT NULL, details_enc BLOB NOT NULL, dedupe_hash TEXT NOT NULL, UNIQUE(service_id, item_kind, item_id, remote_event_id))",
            "INSERT INTO timeline_event_v5(id, service_id, remote_event_id, item_kind, item_id, parent_id, event_at, received_at, type, provenance, download_id_enc, summary_enc, details_enc, dedupe_hash) SELECT id, service_id, remote_event_id, item_kind, item_id, parent_id, event_at, received_at, type, provenance, download_id_enc, summary_enc, details_enc, dedupe_hash FROM timeline_event",
            "DROP TABLE timeline_event",
            "ALTER TABLE timeline_event_v5 RENAME TO timeline_event",
            "CREATE UNIQUE INDEX timeline_dedupe_idx ON timeline_event(service_id, item_kind, item_id, dedupe_hash)",
            "CREATE INDEX timeline_item_idx ON timeline_event(service_id, item_kind, item_id, event_at DESC)",
            "CREATE INDEX timeline_parent_idx ON timeline_event(service_id, parent_id, event_at DESC)",
            "CREATE INDEX timeline_received_idx ON timeline_event(service_id, received_at DESC)",
            "UPDATE schema_meta SET value = '5' WHERE key = 'schema_version'",
        ),
        6 to listOf(
            "ALTER TABLE vault_record ADD COLUMN access TEXT",
            "UPDATE vault_record SET access = CASE WHEN auth_bound = 1 THEN 'FOREGROUND_AUTHENTICATED' ELSE 'UNATTENDED_POLLING' END",
            "UPDATE schema_meta SET value = '6' WHERE key = 'schema_version'",
        ),
        7 to listOf(
            "CREATE TABLE foreground_refresh_state(service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, configuration_generation TEXT NOT NULL, facet TEXT NOT NULL, last_success_at INTEGER, last_attempt_at INTEGER, failure_count INTEGER NOT NULL DEFAULT 0, retry_after INTEGER, PRIMARY KEY(service_id, configuration_generation, facet)) WITHOUT ROWID",
            "CREATE TABLE artwork_cache(key_hmac BLOB PRIMARY KEY NOT NULL, service_id TEXT NOT NULL REFERENCES service(id) ON DELETE CASCADE, configuration_generation TEXT NOT NULL, retained_at INTEGER NOT NULL, expires_at INTEGER, metadata_enc BLOB NOT NULL, body_enc BLOB NOT NULL)",
            "CREATE INDEX artwork_cache_retained_idx ON artwork_cache(retained_at)",
            "UPDATE schema_meta SET value = '7' WHERE key = 'schema_version'",
        ),
    )
}
