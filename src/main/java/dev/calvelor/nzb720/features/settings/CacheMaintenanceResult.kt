/*
 * Closed set of cache-clearing outcomes, so a `when` over it must handle all three.
 */
package dev.calvelor.nzb720.features.settings

sealed interface CacheMaintenanceResult {
    data class Complete(val reclaimedBytes: Long) : CacheMaintenanceResult

    data object NothingToClear : CacheMaintenanceResult

    data class Failed(val safeMessage: String) : CacheMaintenanceResult
}
