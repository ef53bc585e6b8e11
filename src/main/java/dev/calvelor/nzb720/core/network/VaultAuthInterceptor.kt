/*
 * Turns one configured authentication scheme into request headers, query parameters or a rewritten
 * path, reading each secret from the credential vault under a binding built from the endpoint and
 * the secret's purpose. Each public member switches on the same authentication value, so a scheme
 * affects only the matching output and the others return empty maps or the path unchanged. Secrets
 * are copied out of the vault as bytes, converted or encoded, and the copies are zeroed in finally
 * blocks. Vault failures other than cancellation, argument and security errors are wrapped in
 * CredentialAccessException.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException

internal class VaultAuthInterceptor(
    private val vault: CredentialVault,
    private val authentication: EndpointAuthentication,
) : AuthInterceptor {

    override suspend fun headers(
        binding: EndpointBinding,
        access: VaultAccess,
    ): Map<String, String> = when (val auth = authentication) {
        // Query and path key schemes add no headers; their secrets are applied only by
        // queryParameters and authenticatedPath.
        EndpointAuthentication.None,
        is EndpointAuthentication.ApiKeyQuery,
        is EndpointAuthentication.ApiKeyPath,
            -> emptyMap()

        is EndpointAuthentication.ApiKey -> mapOf(
            validHeaderName(auth.headerName) to secretText(auth.secret, binding, access),
        )

        is EndpointAuthentication.Bearer -> mapOf(
            "Authorization" to "Bearer ${secretText(auth.secret, binding, access)}",
        )

        is EndpointAuthentication.Basic -> basicHeader(auth, binding, access)
        is EndpointAuthentication.Cookie -> mapOf(
            "Cookie" to secretText(auth.secret, binding, access),
        )

        is EndpointAuthentication.CustomHeader -> mapOf(
            validHeaderName(auth.headerName) to secretText(auth.secret, binding, access),
        )

        is EndpointAuthentication.TraktOAuth -> mapOf(
            "trakt-api-key" to secretText(auth.clientId, binding, access),
            "Authorization" to "Bearer ${secretText(auth.accessToken, binding, access)}",
        )
    }

    override suspend fun queryParameters(
        binding: EndpointBinding,
        access: VaultAccess,
    ): Map<String, String> = when (val auth = authentication) {
        is EndpointAuthentication.ApiKeyQuery -> mapOf(
            auth.parameterName to secretText(auth.secret, binding, access),
        )

        else -> emptyMap()
    }

    override suspend fun authenticatedPath(
        binding: EndpointBinding,
        relativePath: String,
        access: VaultAccess,
    ): String {
        val auth = authentication as? EndpointAuthentication.ApiKeyPath
            ?: return relativePath
        // Callers must pass the placeholder prefix, e.g. "/api/__nzb720_api_key__/queue" with key
        // bytes "a b" becomes "/api/a%20b/queue".
        require(relativePath.startsWith(API_KEY_PATH_PREFIX)) {
            "Path API key is limited to the reviewed legacy API prefix"
        }
        val bytes = secretBytes(auth.secret, binding, access)
        try {
            // Percent-encode every byte outside the unreserved set.
            val encoded = bytes.joinToString(separator = "") { byte ->
                val value = byte.toInt() and 0xff
                // Each byte is read unsigned, so the char code is 0..255 and multibyte UTF-8 keys
                // are handled one byte at a time.
                val char = value.toChar()
                if (char.isLetterOrDigit() || char in "-._~") {
                    char.toString()
                } else "%" + value.toString(16).uppercase(Locale.ROOT).padStart(2, '0')
            }
            // The encoded key replaces the whole placeholder segment and the rest of the relative
            // path is kept as is.
            return "/api/$encoded/${relativePath.removePrefix(API_KEY_PATH_PREFIX)}"
        } finally {
            // Zeroes the byte copy of the key, also when encoding or the prefix handling throws.
            bytes.fill(0)
        }
    }

    // Redirects are disabled when the API key is embedded in the path.
    override val redirectsAllowed: Boolean
        get() = authentication !is EndpointAuthentication.ApiKeyPath

    private suspend fun basicHeader(
        auth: EndpointAuthentication.Basic,
        binding: EndpointBinding,
        access: VaultAccess,
    ): Map<String, String> {
        val username = secretBytes(auth.username, binding, access)
        val password = secretBytes(auth.password, binding, access)
        // One extra byte holds the ':' separator, e.g. username "ab" and password "xyz" give the 6
        // bytes "ab:xyz".
        val combined = ByteArray(username.size + 1 + password.size)
        try {
            username.copyInto(combined)
            combined[username.size] = ':'.code.toByte()
            password.copyInto(combined, username.size + 1)
            // Continuing the example, "ab:xyz" encodes to "YWI6eHl6", giving "Basic YWI6eHl6".
            val encoded = Base64.getEncoder().encodeToString(combined)
            return mapOf("Authorization" to "Basic $encoded")
        } finally {
            username.fill(0)
            password.fill(0)
            combined.fill(0)
        }
    }

    private suspend fun secretText(
        secret: VaultSecretReference,
        binding: EndpointBinding,
        access: VaultAccess,
    ): String {
        val bytes = secretBytes(secret, binding, access)
        try {
            val text = String(bytes, StandardCharsets.UTF_8)
            // Rejects CR, LF and every other code below 0x20 so a stored secret cannot break the
            // header line; the check also applies to query parameter values since they use this
            // method.
            validateHeaderValue(text)
            return text
        } finally {
            bytes.fill(0)
        }
    }

    private suspend fun secretBytes(
        secret: VaultSecretReference,
        binding: EndpointBinding,
        access: VaultAccess,
    ): ByteArray = try {
        // The vault material is closed by use once its bytes are copied, so the returned copy
        // belongs to the caller, who must zero it.
        vault.open(
            id = secret.id,
            binding = VaultBinding(
                serviceId = binding.serviceId,
                endpointId = binding.endpointId,
                purpose = secret.purpose,
                sourcePurpose = secret.sourcePurpose,
            ),
            access = access,
        ).use { material -> material.useBytes { it.copyOf() } }
    } catch (error: CancellationException) {
        // Cancellation, argument and security errors keep their own types so coroutine
        // cancellation and validation failures propagate unchanged; only other exceptions are
        // wrapped.
        throw error
    } catch (error: IllegalArgumentException) {
        throw error
    } catch (error: SecurityException) {
        throw error
    } catch (error: Exception) {
        throw CredentialAccessException(error)
    }

    private fun validHeaderName(value: String): String {
        require(headerName.matches(value)) {
            "Authentication header name is invalid"
        }
        // Compared in lowercase because HTTP header names are case-insensitive, so "Host" is
        // rejected like "host".
        require(value.lowercase(Locale.ROOT) !in forbiddenHeaders) {
            "Authentication cannot override a transport-managed header"
        }
        return value
    }

    private fun validateHeaderValue(value: String) {
        require(value.none { it == '\r' || it == '\n' || it.code < 0x20 }) {
            "Credential cannot be used as an HTTP header"
        }
    }

    private companion object {
        /**
         * Placeholder segment that authenticatedPath requires and replaces with the
         * percent-encoded key.
         */
        const val API_KEY_PATH_PREFIX = "/api/__nzb720_api_key__/"
        /**
         * HTTP token characters only, 1 to 128 of them, so names with spaces, colons or control
         * characters are refused.
         */
        val headerName = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
        val forbiddenHeaders = setOf(
            "host",
            "content-length",
            "connection",
            "transfer-encoding",
        )
    }
}
