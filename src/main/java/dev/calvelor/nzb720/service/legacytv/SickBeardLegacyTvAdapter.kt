/*
 * Fixes the shared LegacyTvAdapter to the SICKBEARD product and passes the service, endpoint
 * binding and transport through unchanged. The clock defaults to system UTC.
 */
package dev.calvelor.nzb720.service.legacytv

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport

import java.time.Clock

class SickBeardLegacyTvAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : LegacyTvAdapter(serviceId, binding, transport, LegacyTvAdapter.Product.SICKBEARD, clock)
