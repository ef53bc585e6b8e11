/*
 * Groups an endpoint's identity, role, scheme, host, port and paths, and checks when constructed
 * that the port is in 1..65535 and that HTTP needs the security policy's cleartext opt-in.
 */
package dev.calvelor.nzb720.core.model

data class EndpointProfile(
    val id: EndpointId,
    val hostId: HostId,
    val role: EndpointRole,
    val scheme: EndpointScheme,
    val host: EndpointHost,
    val port: Int,
    val basePath: EndpointPath = EndpointPath(""),
    val rewritePath: EndpointPath? = null,
    val security: EndpointSecurityPolicy = EndpointSecurityPolicy(),
) {
    init {
        require(port in 1..65_535) { "Endpoint port must be in 1..65535" }
        // The default policy has no opt-in, so an HTTP profile built with it throws.
        require(scheme == EndpointScheme.HTTPS || security.cleartextOptedIn) {
            "HTTP endpoints require an explicit legacy-LAN opt-in"
        }
    }
}
