/*
 * Bundles the target service and endpoint, an optional credential, the request time and a timeout
 * for one request.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class RequestContext(
    val serviceId: ServiceId,
    val endpointId: EndpointId,
    val credentialHandle: CredentialHandle?,
    val requestedAt: Instant,
    val timeoutMillis: Long = 30_000,
) {
    init {
        // The timeout defaults to 30000 ms; a value outside 1..120000, such as 0, throws
        // IllegalArgumentException.
        require(timeoutMillis in 1..120_000) { "timeoutMillis must be between 1 and 120000" }
    }
}
