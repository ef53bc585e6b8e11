/*
 * A transport call ends either in a raw HTTP response, with status, multi-valued headers and body
 * bytes, or in a ServiceFailure.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ServiceFailure

sealed interface DownloadTransportResult {
    data class Success(
        val statusCode: Int,
        val headers: Map<String, List<String>>,
        val body: ByteArray,
    ) : DownloadTransportResult

    data class Failure(val failure: ServiceFailure) : DownloadTransportResult
}
