/*
 * Ties an endpoint and its service to an origin URI and base path, with a cleartext opt-in flag
 * and an optional trust record id.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.URI

data class EndpointBinding(
    val endpointId: EndpointId,
    val serviceId: ServiceId,
    val origin: URI,
    val basePath: String,
    val cleartextOptIn: Boolean,
    val trustRecordId: String?,
)
