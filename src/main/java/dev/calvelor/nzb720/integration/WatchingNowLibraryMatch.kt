/*
 * Library status of a watching-now title: presence, download state and size, optional episode
 * counts and an optional action.
 */
package dev.calvelor.nzb720.integration

data class WatchingNowLibraryMatch(
    val inLibrary: Boolean,
    val downloaded: Boolean,
    val downloadedFileSize: Long?,
    val monitoredWantedEpisodes: Int? = null,
    val downloadedEpisodes: Int? = null,
    val action: WatchingNowAction?,
    val positionAnchor: String,
    val localProfileCount: Int = 1,
)
