/*
 * Adapts the shared indexer adapter to Jackett by passing the Jackett kind up and supplying only
 * the caps and search paths under one Torznab root.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

/**
 * Jackett's Torznab feed over all of its configured indexers.
 */
internal class JackettReleaseAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : IndexerReleaseAdapter(serviceId, ServiceKind.JACKETT, binding, transport, clock) {
    override fun capsPath() = "$ROOT?t=caps"

    /**
     * The query goes through queryEncoded; offset pages the results, so limit 50 with offset 50
     * asks for the second fifty.
     */
    override fun searchPath(request: ReleaseSearchRequest): String =
        "$ROOT?t=${request.type.newznabType()}&q=${request.query.queryEncoded()}&limit=${request.limit}&offset=${request.offset}"

    private companion object {
        const val ROOT = "/api/v2.0/indexers/all/results/torznab/api"
    }
}
