package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.ServiceFailure

/** Outcome of a transport call: a streaming response or a typed failure. */
sealed interface TransportResult {
    data class Success(val response: TransportResponse) : TransportResult
    data class Failure(val failure: ServiceFailure) : TransportResult
}
