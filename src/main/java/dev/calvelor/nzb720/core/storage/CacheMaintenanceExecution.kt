/*
 * Bundles a cache maintenance result with, for each service, the set of facet names it
 * invalidated.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.settings.CacheMaintenanceResult

public data class CacheMaintenanceExecution(
    public val result: CacheMaintenanceResult,
    public val invalidatedFacets: Map<ServiceId, Set<String>>,
)
