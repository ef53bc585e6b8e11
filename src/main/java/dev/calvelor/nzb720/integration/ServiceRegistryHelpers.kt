/*
 * Builds endpoint bindings by copying a configured endpoint's connection fields and attaching a
 * service id. It also reads an archival warning from the first available capability keyed
 * upstream.archived.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService

/**
 * Delegates to bindingFor with the configuration's own service id, so the binding's service id
 * matches the configuration's.
 */
fun ConfiguredService.binding(): EndpointBinding = endpoint.bindingFor(serviceId)

internal fun ConfiguredEndpoint.bindingFor(serviceId: ServiceId): EndpointBinding = EndpointBinding(
    endpointId = endpointId,
    serviceId = serviceId,
    origin = origin,
    basePath = basePath,
    cleartextOptIn = cleartextOptIn,
    trustRecordId = trustRecordId,
)

/** Returns the explanation of an available upstream-archived capability, if any. */
internal fun List<Capability>.archivedUpstreamWarning(): String? =
    firstOrNull { it.key == "upstream.archived" && it.available }?.explanation
