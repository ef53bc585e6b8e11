/*
 * Gathers the string keys that name download action parameters in one object, so every reader and
 * writer of a parameter shares the same spelling.
 */
package dev.calvelor.nzb720.service.download

object DownloadActionParameters {
    const val NZB_FILE: String = "nzbFile"
    const val TORRENT_FILE: String = "torrentFile"
    const val SOURCE_URL: String = "sourceUrl"
    const val NAME: String = "name"
    const val LABELS: String = "labels"
    const val DOWNLOAD_PATH: String = "downloadPath"
    const val POSITION: String = "position"
    const val FORCE: String = "force"
    /**
     * Both limit keys name their unit in the text: bytes per second.
     */
    const val DOWNLOAD_LIMIT: String = "downloadLimitBytesPerSecond"
    const val UPLOAD_LIMIT: String = "uploadLimitBytesPerSecond"
    const val DELETE_DATA: String = "deleteData"
    const val PRIORITY: String = "priority"
    const val CATEGORY: String = "category"
    const val LANE: String = "lane"
}
