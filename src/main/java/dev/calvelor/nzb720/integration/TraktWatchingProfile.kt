/*
 * Links one Trakt user's watching-now repository to the Radarr and/or Sonarr service it targets,
 * and checks both rules at construction.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.discovery.TraktWatchingNowRepository

data class TraktWatchingProfile(
    val id: String,
    val username: String,
    val watching: TraktWatchingNowRepository,
    val radarrServiceId: ServiceId? = null,
    val sonarrServiceId: ServiceId? = null,
) {
    init {
        // IDs must be 1 to 80 letters, digits, dots, underscores or hyphens, so "main_1" passes
        // but "a b" throws.
        require(id.matches(Regex("[A-Za-z0-9._-]{1,80}"))) { "Watching profile ID is invalid" }
        require(radarrServiceId != null || sonarrServiceId != null) { "A watching profile needs an explicit Radarr or Sonarr link" }
    }
}
