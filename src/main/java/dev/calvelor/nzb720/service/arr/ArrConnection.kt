/*
 * Ties a service to its endpoint binding and product, rejecting any binding that belongs to
 * another service or has a blank endpoint id.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding

/**
 * Every instance passes the checks below.
 */
data class ArrConnection(
    val serviceId: ServiceId,
    val endpoint: EndpointBinding,
    val product: ArrProduct
) {
    init {
        require(endpoint.serviceId == serviceId) { "Endpoint binding belongs to another service" }
        require(endpoint.endpointId.value.isNotBlank()) { "Endpoint id is required" }
    }

    /**
     * Read from the binding on each access, so it is always the id checked in init.
     */
    val endpointId: EndpointId get() = endpoint.endpointId
}
