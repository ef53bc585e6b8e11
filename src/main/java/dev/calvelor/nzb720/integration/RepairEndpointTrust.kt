/*
 * Removes custom TLS trust from one endpoint by saving a copy of the service without it, then
 * dropping the stored trust record only after that save succeeds.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService

internal suspend fun repairEndpointTrust(
    service: ConfiguredService,
    endpoint: ConfiguredEndpoint,
    graph: AppGraph,
    recordId: String,
    operationMessage: MutableState<String?>,
) {
    val repaired = service.withoutEndpointTrust(endpoint.endpointId)
    // On failure the trust record is kept and only the error message is set.
    graph.configurationStore.upsert(repaired).fold(
        onSuccess = {
            graph.certificateTrustStore.remove(recordId)
            operationMessage.value = "Custom TLS trust removed; this endpoint now uses platform trust."
        },
        onFailure = { operationMessage.value = "Could not repair the local TLS configuration." },
    )
}
