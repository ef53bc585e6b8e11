/*
 * Builds an EndpointBoundTransport from the shared TLS, connection and clock dependencies plus an
 * authentication interceptor chosen for each call.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.VaultAccess
import java.time.Clock

class HttpClientFactory(
    private val tls: ScopedTlsConfiguration = PlatformTlsConfiguration,
    private val connections: HttpConnectionFactory = PlatformHttpConnectionFactory,
    private val clock: Clock = Clock.systemUTC(),
) {
    fun create(
        authentication: EndpointAuthentication = EndpointAuthentication.None,
        credentialAccess: VaultAccess = VaultAccess.FOREGROUND_AUTHENTICATED,
        vault: CredentialVault? = null,
    ): EndpointBoundTransport {
        // None needs no vault. Any other mode requires a vault, and a null vault fails with
        // IllegalArgumentException before any transport exists.
        val interceptor = if (authentication == EndpointAuthentication.None) {
            NoAuthentication
        } else {
            requireNotNull(vault) { "Vault-backed authentication requires a credential vault" }
            VaultAuthInterceptor(vault, authentication)
        }
        return HttpUrlConnectionTransport(interceptor, tls, connections, clock, credentialAccess)
    }
}
