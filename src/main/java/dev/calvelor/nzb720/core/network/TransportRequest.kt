/*
 * Validates a request descriptor at construction, so any existing instance already meets the
 * transport's rules. The init block checks the path form, headers, timeout and body size. It then
 * runs the path through EndpointUrlPolicy.build against a placeholder binding, so that policy's
 * path rules fail here rather than when the request is sent.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.URI

/** Request descriptor. Credentials are absent by construction; paths are endpoint-bound. */
data class TransportRequest(
    val serviceId: ServiceId,
    val endpointId: EndpointId,
    val method: HttpMethod,
    val relativePath: String,
    val publicHeaders: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val timeoutMillis: Long = 30_000,
) {
    init {
        require(relativePath.startsWith("/")) { "Only endpoint-relative paths are accepted" }
        require(!relativePath.startsWith("//")) { "A path must not supply an authority" }
        // Names are lowercased first, so "Authorization" or "X-Api-Key" is rejected just like its
        // lowercase form.
        require(publicHeaders.keys.none { it.lowercase() in credentialHeaderNames }) {
            "Credential headers must be injected from the endpoint-bound vault"
        }
        require(publicHeaders.all { (name, value) -> name.matches(HEADER_NAME) && value.none { it == '\r' || it == '\n' || it < ' ' } }) {
            "Public HTTP headers are invalid"
        }
        // Both bounds are inclusive: 1 and 120,000 pass, while 0 and 120,001 fail.
        require(timeoutMillis in 1..120_000) { "Invalid timeout" }
        // A null body counts as zero bytes; the limit is 16 × 1024 × 1024 = 16,777,216 bytes,
        // inclusive.
        require((body?.size ?: 0) <= MAX_REQUEST_BODY_BYTES) {
            "Request body exceeds the transport safety limit"
        }
        // Validate without opening a socket by using a representative binding.
        EndpointUrlPolicy.build(
            EndpointBinding(endpointId, serviceId, URI("https://validation.invalid"), "", false, null),
            relativePath,
        )
    }

    private companion object {
        private const val MAX_REQUEST_BODY_BYTES = 16 * 1024 * 1024
        private val HEADER_NAME = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")

        /** Headers that carry credentials; only the endpoint-bound vault may set them. */
        private val credentialHeaderNames = setOf(
            "authorization", "proxy-authorization", "cookie", "x-api-key", "x-auth-token", "trakt-api-key",
        )
    }
}
