/*
 * Holds one service's startup refresh request for a configuration generation, covering one or more
 * facets and their shared readiness.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

internal data class StartupRefreshIntent(
    val serviceId: ServiceId,
    val generation: String,
    val facets: Set<ForegroundFacet>,
    val readiness: StartupRefreshReadiness,
) {
    init {
        require(generation.isNotBlank()) { "A configuration generation is required" }
        // StartupRefreshArbiter turns each facet into its own key.
        require(facets.isNotEmpty()) { "At least one refresh facet is required" }
    }
}
