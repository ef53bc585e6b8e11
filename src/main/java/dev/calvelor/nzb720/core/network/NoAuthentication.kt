package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.security.VaultAccess

/** Interceptor for endpoints that need no credentials. */
object NoAuthentication : AuthInterceptor {
    /**
     * No headers are added and the vault is never read.
     */
    override suspend fun headers(binding: EndpointBinding, access: VaultAccess): Map<String, String> =
        emptyMap()
}
