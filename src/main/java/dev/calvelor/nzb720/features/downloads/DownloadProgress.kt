/*
 * Reports a download's byte progress, rate and estimated time, rejecting negative values at
 * construction.
 */
package dev.calvelor.nzb720.features.downloads

data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long?,
    val rateBytesPerSecond: Long = 0,
    val etaSeconds: Long? = null,
) {
    /**
     * downloadedBytes is not checked against totalBytes, so fraction clamps: 750 of 500 gives 1.5,
     * reported as 1.0, while 250 of 1000 gives 0.25.
     */
    init {
        require(downloadedBytes >= 0) { "downloadedBytes cannot be negative" }
        totalBytes?.let { require(it >= 0) { "totalBytes cannot be negative" } }
        require(rateBytesPerSecond >= 0) { "rateBytesPerSecond cannot be negative" }
        etaSeconds?.let { require(it >= 0) { "etaSeconds cannot be negative" } }
    }

    /** Share of downloaded bytes in 0..1, or null while the total is unknown or zero. */
    val fraction: Float?
        get() = totalBytes?.takeIf { it > 0 }?.let {
            (downloadedBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f)
        }
}
