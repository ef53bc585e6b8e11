/*
 * Holds the settings for adding one movie to Radarr; init checks them, so every constructed draft
 * passes all three rules.
 */
package dev.calvelor.nzb720.service.discovery

data class RadarrMovieAddDraft(
    val rootFolderPath: String,
    val qualityProfileId: Long,
    val minimumAvailability: String,
    val tags: Set<Long> = emptySet(),
    val monitored: Boolean = true,
    val searchOnAdd: Boolean = false,
) {
    /**
     * Rejects drafts that cannot be sent: blank root folder or availability, or a non-positive
     * quality profile id.
     */
    init {
        require(rootFolderPath.isNotBlank()) { "A Radarr root folder is required" }
        // Zero fails too, so a profile id of 0 never passes.
        require(qualityProfileId > 0L) { "A Radarr quality profile is required" }
        require(minimumAvailability.isNotBlank()) { "A Radarr minimum availability is required" }
    }
}
