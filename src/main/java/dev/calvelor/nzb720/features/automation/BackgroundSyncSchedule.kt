/*
 * Describes periodic background sync settings and rejects out-of-range intervals at construction.
 */
package dev.calvelor.nzb720.features.automation

data class BackgroundSyncSchedule(
    val enabled: Boolean = false,
    val intervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
    val networkRequirement: SyncNetworkRequirement = SyncNetworkRequirement.ANY_CONNECTED_NETWORK,
    val requireBatteryNotLow: Boolean = true,
) {
    init {
        // Both bounds are inclusive: 15 and 1440 pass, while 14 or 1441 throw
        // IllegalArgumentException from require.
        require(intervalMinutes in MIN_INTERVAL_MINUTES..MAX_INTERVAL_MINUTES) {
            "Periodic sync must be between 15 minutes and 1440 minutes"
        }
    }

    companion object {
        const val MIN_INTERVAL_MINUTES = 15
        const val MAX_INTERVAL_MINUTES = 24 * 60
        const val DEFAULT_INTERVAL_MINUTES = 6 * 60

        /**
         * Every suggested value lies within 15..1440, and 360 is the default.
         */
        val suggestedIntervals = listOf(15, 30, 60, 180, DEFAULT_INTERVAL_MINUTES, 720)
    }
}
