/*
 * Keeps foreground refresh bookkeeping for each service, generation string and facet name.
 * Failures carry a running count and an optional retry time. sweep takes one current generation
 * string per service.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

interface ForegroundRefreshStateStore {
    fun read(serviceId: ServiceId, generation: String, facet: String): ForegroundFacetState?
    fun recordSuccess(serviceId: ServiceId, generation: String, facet: String, at: Instant)
    fun recordFailure(
        serviceId: ServiceId,
        generation: String,
        facet: String,
        at: Instant,
        failures: Int,
        retryAfter: Instant?,
    )
    fun invalidate(serviceId: ServiceId, generation: String, facets: Set<String>)
    fun sweep(current: Map<ServiceId, String>)
}
