/*
 * A single suspend method, so a lambda can implement it; it runs a request against a binding.
 */
package dev.calvelor.nzb720.core.network

fun interface EndpointBoundTransport {
    suspend fun execute(
        binding: EndpointBinding,
        request: TransportRequest,
    ): TransportResult
}
