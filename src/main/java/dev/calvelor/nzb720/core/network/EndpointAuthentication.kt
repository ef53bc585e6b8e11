/*
 * Models the ways an endpoint can authenticate as a sealed hierarchy, so a when over it must cover
 * every variant. Each variant except None carries VaultSecretReference fields and, where relevant,
 * a header or query parameter name.
 */
package dev.calvelor.nzb720.core.network

sealed interface EndpointAuthentication {
    data object None : EndpointAuthentication

    data class Bearer(val secret: VaultSecretReference) : EndpointAuthentication

    data class ApiKey(
        val secret: VaultSecretReference,
        val headerName: String = "X-Api-Key",
    ) : EndpointAuthentication

    data class Basic(
        val username: VaultSecretReference,
        val password: VaultSecretReference,
    ) : EndpointAuthentication

    data class Cookie(val secret: VaultSecretReference) : EndpointAuthentication

    data class CustomHeader(
        val headerName: String,
        val secret: VaultSecretReference,
    ) : EndpointAuthentication

    data class TraktOAuth(
        val clientId: VaultSecretReference,
        val accessToken: VaultSecretReference,
    ) : EndpointAuthentication

    data class ApiKeyQuery(
        val secret: VaultSecretReference,
        val parameterName: String = "apikey",
    ) : EndpointAuthentication {
        init {
            // Construction throws IllegalArgumentException unless the name is exactly apikey or
            // api_key. The check is case-sensitive, so a name such as ApiKey throws.
            require(parameterName in setOf("apikey", "api_key")) {
                "Query credential parameter is not allow-listed"
            }
        }
    }

    data class ApiKeyPath(val secret: VaultSecretReference) : EndpointAuthentication
}
