package dev.calvelor.nzb720.service.discovery

/**
 * The downloaded file's quality name, custom format ids and score; each may be absent.
 */
data class RadarrDownloadedFileCard(
    val quality: String?,
    val customFormats: List<Long>,
    val customFormatScore: Int?,
)
