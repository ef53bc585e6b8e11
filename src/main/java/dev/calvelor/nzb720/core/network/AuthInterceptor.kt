/*
 * Per-request authentication hook: implementers supply headers and may add query parameters,
 * rewrite the relative path or refuse redirects; by default nothing is added, the path is
 * unchanged and redirects are followed.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.security.VaultAccess

interface AuthInterceptor {
    suspend fun headers(binding: EndpointBinding, access: VaultAccess): Map<String, String>

    suspend fun queryParameters(binding: EndpointBinding, access: VaultAccess): Map<String, String> = emptyMap()

    suspend fun authenticatedPath(binding: EndpointBinding, relativePath: String, access: VaultAccess): String =
        relativePath

    /**
     * Whether requests may follow redirects. Defaults to true.
     */
    val redirectsAllowed: Boolean
        get() = true
}
