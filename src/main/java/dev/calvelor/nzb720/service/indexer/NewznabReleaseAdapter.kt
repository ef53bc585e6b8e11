/*
 * Adapts the shared indexer adapter to a plain Newznab server by passing the Newznab kind up and
 * rooting both request paths at /api.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

/**
 * A plain Newznab indexer at the endpoint's /api.
 */
internal class NewznabReleaseAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : IndexerReleaseAdapter(serviceId, ServiceKind.NEWZNAB, binding, transport, clock) {
    override fun capsPath() = "/api?t=caps"

    /**
     * Same parameters as the Jackett search; only the root differs, and the query is encoded by
     * queryEncoded.
     */
    override fun searchPath(request: ReleaseSearchRequest): String =
        "/api?t=${request.type.newznabType()}&q=${request.query.queryEncoded()}&limit=${request.limit}&offset=${request.offset}"
}
