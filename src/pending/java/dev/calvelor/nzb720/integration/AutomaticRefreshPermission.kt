/*
 * Permits automatic refresh only when the graph-wide flag is on and the service's credential
 * capability is Ready.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

private class AutomaticRefreshPermission(
    private val graph: AppGraph,
) {
    /**
     * A service missing from the map yields null, which is not Ready.
     */
    operator fun invoke(serviceId: ServiceId): Boolean =
        graph.automaticRefreshPermitted &&
            graph.mutableCredentialCapabilities.value[serviceId] is ServiceCredentialCapability.Ready
}
