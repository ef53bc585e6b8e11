/*
 * Suspending operations that apply cache settings or clear the cache, each reporting a
 * CacheMaintenanceResult.
 */
package dev.calvelor.nzb720.features.settings

internal interface CacheMaintenanceController {
    suspend fun apply(settings: CacheSettings): CacheMaintenanceResult
    suspend fun clear(): CacheMaintenanceResult
}
