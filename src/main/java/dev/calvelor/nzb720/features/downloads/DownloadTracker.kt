package dev.calvelor.nzb720.features.downloads

/** One tracker of a torrent, named by its announce URL, which is also how it is removed. */
data class DownloadTracker(
    val url: String,
)
