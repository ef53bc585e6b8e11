/*
 * Pairs a service ID with an endpoint ID as one value.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId

data class EndpointReference(
    val serviceId: ServiceId,
    val endpointId: EndpointId,
)
