/*
 * Carries optional speed and connection caps plus an alternative-limits flag, where null means no
 * value given.
 */
package dev.calvelor.nzb720.features.downloads

data class DownloadLimits(
    val downloadBytesPerSecond: Long? = null,
    val uploadBytesPerSecond: Long? = null,
    val connectionLimit: Int? = null,
    val alternativeEnabled: Boolean = false,
) {
    /**
     * Zero passes these checks; only a negative cap throws IllegalArgumentException.
     */
    init {
        downloadBytesPerSecond?.let { require(it >= 0) { "download limit cannot be negative" } }
        uploadBytesPerSecond?.let { require(it >= 0) { "upload limit cannot be negative" } }
        connectionLimit?.let { require(it >= 0) { "connection limit cannot be negative" } }
    }
}
