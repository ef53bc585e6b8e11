package dev.calvelor.nzb720.integration

/**
 * Timeouts, in milliseconds, used during a foreground refresh. All values must be positive.
 */
data class ForegroundRefreshTimeouts(
    val probeMillis: Long = 8_000L,
    val facetMillis: Long = 20_000L,
    val serviceMillis: Long = 45_000L,
) {
    init {
        // Throws IllegalArgumentException at construction if any timeout is zero or negative,
        // including copy() results.
        require(probeMillis > 0L && facetMillis > 0L && serviceMillis > 0L)
    }
}
