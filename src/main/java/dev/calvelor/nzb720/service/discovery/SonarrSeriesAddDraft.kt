/*
 * Holds the settings for adding a series to Sonarr and rejects invalid values when constructed.
 */
package dev.calvelor.nzb720.service.discovery

data class SonarrSeriesAddDraft(
    val rootFolderPath: String,
    val qualityProfileId: Long,
    val languageProfileId: Long? = null,
    val monitoredSeasons: Set<Int>? = null,
    val tags: Set<Long> = emptySet(),
    val monitored: Boolean = true,
    val searchOnAdd: Boolean = false,
) {
    /**
     * Each require throws IllegalArgumentException on failure. A null optional field skips its
     * check, so a languageProfileId of 0 fails but null passes, and season 0 is allowed.
     */
    init {
        require(rootFolderPath.isNotBlank()) { "A Sonarr root folder is required" }
        require(qualityProfileId > 0L) { "A Sonarr quality profile is required" }
        languageProfileId?.let { require(it > 0L) { "Sonarr language profile is invalid" } }
        monitoredSeasons?.let { require(it.all { season -> season >= 0 }) { "Sonarr season numbers cannot be negative" } }
    }
}
