/*
 * Cache limits that reject out-of-range values when built.
 */
package dev.calvelor.nzb720.features.settings

data class CacheSettings(
    val maxAgeDays: Int = 14,
    val maxSizeMegabytes: Int = 256,
    val cacheArtworkOnMeteredNetwork: Boolean = false,
) {
    init {
        // Out-of-range values, such as 0 days or 4096 MB, throw IllegalArgumentException.
        require(maxAgeDays in 1..90) { "Cache retention must be between 1 and 90 days" }
        require(maxSizeMegabytes in 32..2048) { "Cache limit must be between 32 and 2048 MB" }
    }
}
