/*
 * Holds the values for adding a show and rejects a non-numeric id, a blank location or a malformed
 * flag name as soon as the draft is built.
 */
package dev.calvelor.nzb720.service.legacytv

data class LegacyTvAddDraft(
    val tvdbId: String,
    val location: String? = null,
    val initialQuality: String? = null,
    val archiveQuality: String? = null,
    val status: String? = null,
    val language: String? = null,
    val flags: Map<String, Boolean> = emptyMap(),
) {
    init {
        // Each failed check throws IllegalArgumentException, so an invalid draft never exists.
        require(NUMERIC_ID.matches(tvdbId)) { "TVDB id must be a positive numeric id" }
        require(location == null || location.isNotBlank()) { "Location cannot be blank" }
        require(flags.keys.all { FIELD.matches(it) }) { "Add flag names are invalid" }
    }

    /**
     * A Long of 0 or -5 becomes "0" or "-5" and then fails the id check.
     */
    constructor(
        tvdbId: Long,
        location: String? = null,
        initialQuality: String? = null,
        language: String? = null,
    ) : this(
        tvdbId = tvdbId.toString(),
        location = location,
        initialQuality = initialQuality,
        language = language,
    )

    private companion object {
        // One to 19 digits with no leading zero, so "42" passes and "042" fails.
        val NUMERIC_ID = Regex("[1-9][0-9]{0,18}")
        val FIELD = Regex("[A-Za-z][A-Za-z0-9_]{0,63}")
    }
}
