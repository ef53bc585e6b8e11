/*
 * Sends one download request to a bound endpoint and reports the outcome as a result.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.network.EndpointBinding

interface DownloadTransport {
    suspend fun execute(
        binding: EndpointBinding,
        request: DownloadTransportRequest,
    ): DownloadTransportResult
}
