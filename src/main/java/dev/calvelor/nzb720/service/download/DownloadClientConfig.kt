/*
 * Bundles one download client's service, endpoint, optional credential and timeout, and checks
 * them in init so an invalid config is never built.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding

data class DownloadClientConfig(
    val serviceId: ServiceId,
    val binding: EndpointBinding,
    val credential: CredentialHandle?,
    val timeoutMillis: Long = 30_000,
) {
    init {
        require(binding.serviceId == serviceId) { "Endpoint binding belongs to a different service" }
        // The range is inclusive, from 1 to 120_000 ms, so zero or a negative value throws.
        require(timeoutMillis in 1..120_000) { "Invalid timeout" }
    }
}
