/*
 * Tracearr client with no code of its own: it fixes the kind to ServiceKind.TRACEARR and passes
 * the binding, transport and clock to VersionPinnedServiceAdapter. The clock defaults to system
 * UTC.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

public class TracearrAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : VersionPinnedServiceAdapter(
    serviceId = serviceId,
    kind = ServiceKind.TRACEARR,
    binding = binding,
    transport = transport,
    clock = clock,
)
