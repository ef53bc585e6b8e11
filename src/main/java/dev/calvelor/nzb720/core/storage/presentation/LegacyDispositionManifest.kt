/*
 * Maps each legacy table name to a per-column LegacyDisposition, so any column of the old schema
 * can be looked up by table and column name. Most tables are written out with mapOf, entry by
 * entry, where their columns mix dispositions. Tables whose columns all share one disposition are
 * built by one of three private helpers instead. Every inner map keeps its columns in the order
 * they are listed, and so does the outer map of tables. The object holds no mutable state, so
 * lookups need no call order.
 */
package dev.calvelor.nzb720.core.storage.presentation

/**
 * As a Kotlin object this is a single instance, and columns is built once, on first access.
 */
object LegacyDispositionManifest {
    /**
     * Outer key is the table name and inner key the column name. A table or column that is not
     * listed yields null from get, so callers must handle an unknown name themselves. Example:
     * columns["artwork_cache"]?.get("key_hmac") is LEGACY_ARTWORK_READ_THROUGH, but
     * columns["artwork_cache"]?.get("service_id") is PRESENTATION_TYPED. If a key repeats within
     * one mapOf, the later pair replaces the earlier one. LEGACY_ARTWORK_READ_THROUGH,
     * VAULT_REFERENCE_ONLY and PREDECESSOR_METADATA_RETAINED each appear in one table only:
     * artwork_cache, secret_ref and schema_meta respectively.
     */
    val columns: Map<String, Map<String, LegacyDisposition>> =
        mapOf(
            "host" to
                typed(
                    "id",
                    "name_enc",
                    "endpoint_policy",
                    "wol_mac_enc",
                    "wol_broadcast_enc",
                ),
            "endpoint" to
                typed(
                    "id",
                    "host_id",
                    "role",
                    "scheme",
                    "host_enc",
                    "port",
                    "base_path_enc",
                    "rewrite_enc",
                    "trust_id",
                    "http_opt_in",
                ),
            "service" to
                typed(
                    "id",
                    "host_id",
                    "type",
                    "label_enc",
                    "version_enc",
                    "last_probe",
                    "last_sync",
                    "status",
                    "polling_enabled",
                ),
            "foreground_refresh_state" to typed(
                "service_id",
                "configuration_generation",
                "facet",
                "last_success_at",
                "last_attempt_at",
                "failure_count",
                "retry_after",
            ),
            "artwork_cache" to mapOf(
                "key_hmac" to LegacyDisposition.LEGACY_ARTWORK_READ_THROUGH,
                "service_id" to LegacyDisposition.PRESENTATION_TYPED,
                "configuration_generation" to LegacyDisposition.PRESENTATION_TYPED,
                "retained_at" to LegacyDisposition.PRESENTATION_TYPED,
                "expires_at" to LegacyDisposition.PRESENTATION_TYPED,
                "metadata_enc" to LegacyDisposition.LEGACY_ARTWORK_READ_THROUGH,
                "body_enc" to LegacyDisposition.LEGACY_ARTWORK_READ_THROUGH,
            ),
            "service_link" to typed(
                "source_service_id",
                "role",
                "target_service_id",
            ),
            "service_option" to mapOf(
                "service_id" to LegacyDisposition.PRESENTATION_TYPED,
                "key" to LegacyDisposition.PRESENTATION_TYPED,
                "value_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
            ),
            "secret_ref" to mapOf(
                "id" to LegacyDisposition.VAULT_REFERENCE_ONLY,
                "service_id" to LegacyDisposition.VAULT_REFERENCE_ONLY,
                "endpoint_id" to LegacyDisposition.VAULT_REFERENCE_ONLY,
                "purpose" to LegacyDisposition.VAULT_REFERENCE_ONLY,
                "source_purpose" to LegacyDisposition.VAULT_REFERENCE_ONLY,
                "vault_id" to LegacyDisposition.VAULT_REFERENCE_ONLY,
                "metadata_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
            ),
            "capability" to mapOf(
                "service_id" to LegacyDisposition.PRESENTATION_TYPED,
                "key" to LegacyDisposition.PRESENTATION_TYPED,
                "value_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "probed_at" to LegacyDisposition.PRESENTATION_TYPED,
            ),
            "entity" to mapOf(
                "id" to LegacyDisposition.PRESENTATION_TYPED,
                "service_id" to LegacyDisposition.PRESENTATION_TYPED,
                "kind" to LegacyDisposition.PRESENTATION_TYPED,
                "remote_id" to LegacyDisposition.PRESENTATION_TYPED,
                "parent_id" to LegacyDisposition.PRESENTATION_TYPED,
                "sort_time" to LegacyDisposition.PRESENTATION_TYPED,
                "state" to LegacyDisposition.PRESENTATION_TYPED,
                "state_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "etag_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "updated_at" to LegacyDisposition.PRESENTATION_TYPED,
            ),
            "timeline_event" to mapOf(
                "id" to LegacyDisposition.PRESENTATION_TYPED,
                "service_id" to LegacyDisposition.PRESENTATION_TYPED,
                "remote_event_id" to LegacyDisposition.PRESENTATION_TYPED,
                "item_kind" to LegacyDisposition.PRESENTATION_TYPED,
                "item_id" to LegacyDisposition.PRESENTATION_TYPED,
                "parent_id" to LegacyDisposition.PRESENTATION_TYPED,
                "event_at" to LegacyDisposition.PRESENTATION_TYPED,
                "received_at" to LegacyDisposition.PRESENTATION_TYPED,
                "type" to LegacyDisposition.PRESENTATION_TYPED,
                "provenance" to LegacyDisposition.PRESENTATION_TYPED,
                "download_id_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "summary_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "details_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "dedupe_hash" to LegacyDisposition.RECOMPUTED,
            ),
            "local_action" to mapOf(
                "id" to LegacyDisposition.PRESENTATION_TYPED,
                "service_id" to LegacyDisposition.PRESENTATION_TYPED,
                "item_kind" to LegacyDisposition.PRESENTATION_TYPED,
                "item_id" to LegacyDisposition.PRESENTATION_TYPED,
                "type" to LegacyDisposition.PRESENTATION_TYPED,
                "requested_at" to LegacyDisposition.PRESENTATION_TYPED,
                "completed_at" to LegacyDisposition.PRESENTATION_TYPED,
                "outcome" to LegacyDisposition.PRESENTATION_TYPED,
                "command_id_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "details_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
            ),
            "sync_cursor" to operational("service_id", "stream", "cursor_enc", "last_full_reconcile"),
            "search_token" to recomputed("token_hmac", "entity_row_id"),
            "search_cache" to operational("source", "key_hmac", "result_enc", "expires_at"),
            "dashboard_config" to mapOf(
                "id" to LegacyDisposition.PRESENTATION_TYPED,
                "position" to LegacyDisposition.PRESENTATION_TYPED,
                "enabled" to LegacyDisposition.PRESENTATION_TYPED,
                "config_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
            ),
            "notification_seen" to operational("service_id", "event_key_hmac", "seen_at"),
            "widget_config" to mapOf(
                "widget_id" to LegacyDisposition.PRESENTATION_TYPED,
                "config_enc" to LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED,
                "updated_at" to LegacyDisposition.PRESENTATION_TYPED,
            ),
            "vault_record" to operational(
                "id",
                "service_id",
                "endpoint_id",
                "purpose",
                "source_purpose",
                "nonce",
                "ciphertext",
                "auth_bound",
                "access",
                "created_at",
            ),
            "schema_meta" to mapOf(
                "key" to LegacyDisposition.PREDECESSOR_METADATA_RETAINED,
                "value" to LegacyDisposition.PREDECESSOR_METADATA_RETAINED,
            ),
        )

    /**
     * Builds a table whose every listed column is PRESENTATION_TYPED. associateWithTo fills the
     * given LinkedHashMap in vararg order, so column order matches the call. A repeated name
     * leaves a single entry, and an empty call gives an empty map. The declared return type is the
     * read-only Map, although the object behind it is a LinkedHashMap.
     */
    private fun typed(
        vararg names: String,
    ): Map<String, LegacyDisposition> = names.associateWithTo(LinkedHashMap()) {
        // The lambda ignores the column name, so each value is the same constant. Example:
        // typed("source_service_id", "role", "target_service_id") yields three entries, all
        // PRESENTATION_TYPED, in that order.
        LegacyDisposition.PRESENTATION_TYPED
    }

    /**
     * Same construction as typed, but every column maps to ENCRYPTED_OPERATIONAL_RETAINED. It is
     * used for sync_cursor, search_cache, notification_seen and vault_record. For vault_record
     * this covers plain-named columns such as nonce and created_at as well.
     */
    private fun operational(
        vararg names: String,
    ): Map<String, LegacyDisposition> = names.associateWithTo(LinkedHashMap()) {
        LegacyDisposition.ENCRYPTED_OPERATIONAL_RETAINED
    }

    /**
     * Same construction, mapping every column to RECOMPUTED. Only search_token uses it, so
     * recomputed("token_hmac", "entity_row_id") gives two RECOMPUTED entries. The one other
     * RECOMPUTED column, timeline_event.dedupe_hash, is set by hand inside a mapOf.
     */
    private fun recomputed(
        vararg names: String,
    ): Map<String, LegacyDisposition> = names.associateWithTo(LinkedHashMap()) {
        LegacyDisposition.RECOMPUTED
    }
}
