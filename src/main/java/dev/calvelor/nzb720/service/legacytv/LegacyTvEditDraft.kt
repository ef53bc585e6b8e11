/*
 * Holds V2 edits as a map from field name to value, empty by default.
 */
package dev.calvelor.nzb720.service.legacytv

data class LegacyTvEditDraft(
    val fields: Map<String, LegacyTvFieldValue> = emptyMap(),
)
