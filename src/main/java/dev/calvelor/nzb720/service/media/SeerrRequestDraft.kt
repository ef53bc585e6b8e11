/*
 * Describes a new request for one media item, with optional seasons, server, profile and root
 * folder; the init block checks every argument when the draft is built.
 */
package dev.calvelor.nzb720.service.media

data class SeerrRequestDraft(
    val mediaType: SeerrMediaType,
    val mediaId: Long,
    val seasons: Set<Int> = emptySet(),
    val serverId: Long? = null,
    val profileId: Long? = null,
    val rootFolder: String? = null
) {
    /**
     * Any failed require throws IllegalArgumentException, so no invalid draft is ever built:
     * mediaId 0 or seasons {-1} fail, while season 0 passes.
     */
    init {
        require(mediaId > 0L) { "Seerr media ID must be positive" }
        require(seasons.all { it >= 0 }) { "Season numbers cannot be negative" }
        require(serverId == null || serverId > 0L) { "Seerr server ID must be positive" }
        require(profileId == null || profileId > 0L) { "Seerr profile ID must be positive" }
        require(rootFolder == null || rootFolder.isNotBlank()) {
            "Seerr root folder cannot be blank"
        }
    }
}
