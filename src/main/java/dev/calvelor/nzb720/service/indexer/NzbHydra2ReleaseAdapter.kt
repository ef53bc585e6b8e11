/*
 * Adapts the generic indexer release adapter to NZBHydra2. It fixes the API root when the object
 * is built and builds caps and search paths under that root. It also adds a details fetch keyed by
 * a hydra-local result id, which inspectRelease uses when a candidate carries such an id.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

/**
 * NZBHydra2 Newznab/Torznab facade, plus its hydra-specific details endpoint.
 */
internal class NzbHydra2ReleaseAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    apiRoot: String = "/api",
    clock: Clock = Clock.systemUTC(),
) : IndexerReleaseAdapter(serviceId, ServiceKind.NZBHYDRA2, binding, transport, clock) {
    /**
     * Trailing slashes are trimmed before the check, so "/api/" is accepted as "/api". Any other
     * root throws IllegalArgumentException during construction.
     */
    private val root = apiRoot.trimEnd('/').also {
        require(it in setOf("/api", "/torznab/api")) { "NZBHydra root is not supported" }
    }

    override fun capsPath() = "$root?t=caps"

    override fun searchPath(request: ReleaseSearchRequest): String {
        return "$root?t=${request.type.newznabType()}&q=${request.query.queryEncoded()}&limit=${request.limit}&offset=${request.offset}"
    }

    suspend fun details(localResultId: String): ByteArray {
        // The id must be 1 to 120 letters, digits, dots, underscores or hyphens before it is put
        // into the URL. The limit passed to get is 2 * 1024 * 1024, which is 2097152.
        require(localResultId.matches(Regex("[A-Za-z0-9._-]{1,120}"))) { "Invalid NZBHydra local result id" }
        return get("$root/details/get?id=${localResultId.queryEncoded()}", limit = 2 * 1024 * 1024)
    }

    override suspend fun inspectRelease(candidate: ReleaseCandidate): String {
        require(candidate.sourceServiceId == serviceId) { "Release belongs to another indexer" }
        // Results with a hydra-local id are read through the details endpoint; the fetched
        // text is passed through safeDetailText. Others use the generic inspection.
        return candidate.localResultId?.let { safeDetailText(details(it)) }
            ?: super.inspectRelease(candidate)
    }
}
