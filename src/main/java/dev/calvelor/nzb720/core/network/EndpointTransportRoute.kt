package dev.calvelor.nzb720.core.network

/**
 * Pairs an endpoint binding with the [transport] used for it.
 */
data class EndpointTransportRoute(
    val binding: EndpointBinding,
    val transport: EndpointBoundTransport,
)
