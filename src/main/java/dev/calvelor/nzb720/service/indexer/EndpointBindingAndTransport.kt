/*
 * Fetches a torrent file through an endpoint-bound transport by issuing a GET for the locator's
 * relative path against the binding's service and endpoint. It then reads at most 16 MiB of a
 * successful response body and rejects any body that does not start with a bencode dictionary
 * marker.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import dev.calvelor.nzb720.core.network.readBoundedResponse

internal data class EndpointBindingAndTransport(
    val binding: EndpointBinding,
    val transport: EndpointBoundTransport,
) {
    /**
     * Any non-success transport result becomes an IllegalStateException. An empty body also fails
     * the check, because firstOrNull returns null.
     */
    suspend fun fetchTorrent(locator: EndpointReleaseLocator): ByteArray =
        when (val result = transport.execute(
            binding,
            TransportRequest(
                binding.serviceId,
                binding.endpointId,
                HttpMethod.GET,
                locator.relativePath,
            ),
        )) {
            is TransportResult.Success -> result.response.use { it.body.readBoundedResponse(16 * 1024 * 1024) }
            else -> throw IllegalStateException("Torrent source could not be reached")
        }.also {
            // A bencoded torrent file starts with a dictionary marker.
            require(it.firstOrNull()?.toInt() == 'd'.code) { "The source did not return a torrent file" }
        }
}
