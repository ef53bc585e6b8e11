/*
 * Holds a series to add by TVDB id, with optional named field values, and rejects a malformed id
 * or field name at construction.
 */
package dev.calvelor.nzb720.service.legacytv

data class SickRageV2SeriesDraft(
    val tvdbId: String,
    val fields: Map<String, LegacyTvFieldValue> = emptyMap(),
) {
    init {
        require(tvdbId.matches(NUMERIC_ID)) { "TVDB id must be a positive numeric id" }
        require(fields.keys.all { it.matches(FIELD) }) { "V2 field names are invalid" }
    }

    private companion object {
        /**
         * Allows 1 to 19 digits with no leading zero, so "81189" passes while "0" and "007" fail.
         */
        val NUMERIC_ID = Regex("[1-9][0-9]{0,18}")
        val FIELD = Regex("[A-Za-z][A-Za-z0-9_]{0,63}")
    }
}
