package dev.calvelor.nzb720.features.downloads

/**
 * A refresh that reached the client; warnings name the parts that failed, so an empty list means
 * the whole refresh succeeded.
 */
data class DownloadRefreshResult(
    val warnings: List<String> = emptyList(),
) {
    companion object {
        val Complete = DownloadRefreshResult()
    }
}
