package dev.calvelor.nzb720.service.discovery

/**
 * Detail cards read from a Radarr movie; downloadedFile is null when the movie has no file.
 */
data class RadarrMovieDetailEnrichment(
    val ratings: List<RadarrRating>,
    val downloadedFile: RadarrDownloadedFileCard?,
)
