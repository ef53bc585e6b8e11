package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.BoundedResponseTooLargeException
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import dev.calvelor.nzb720.core.network.readBoundedResponse
import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Clock
import java.time.Instant

/**
 * Each client serves one endpoint binding, and its constructor rejects a binding that belongs to
 * another service.
 */
internal class DiscoveryEndpointClient(
    private val serviceId: ServiceId,
    private val binding: EndpointBinding,
    private val transport: EndpointBoundTransport,
    private val clock: Clock,
) {
    // Set when the service reports rate limiting; calls fail fast until it passes.
    @Volatile private var retryAt: Instant? = null

    init {
        require(binding.serviceId == serviceId) { "Endpoint binding belongs to another service" }
    }

    /**
     * Caller headers come later in the sum, so they replace the default Accept header.
     */
    internal suspend fun get(path: String, headers: Map<String, String> = emptyMap()): DiscoveryRawResponse =
        call(HttpMethod.GET, path, mapOf("Accept" to "application/json") + headers, null)

    internal suspend fun postJson(path: String, body: String): DiscoveryRawResponse = call(
        HttpMethod.POST,
        path,
        mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json; charset=utf-8",
        ),
        body.toByteArray(StandardCharsets.UTF_8),
    )

    private suspend fun call(
        method: HttpMethod,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): DiscoveryRawResponse {
        // While the rate-limit window is open, calls fail with RATE_LIMITED and the transport is
        // never called. Once the window has passed it is cleared.
        retryAt?.let { retryAfter ->
            if (clock.instant().isBefore(retryAfter)) {
                throw DiscoveryServiceException(
                    ServiceFailure(
                        FailureKind.RATE_LIMITED,
                        "The discovery service retry window is still active",
                        retryAfter,
                    ),
                )
            }
            retryAt = null
        }
        val request = TransportRequest(serviceId, binding.endpointId, method, path, headers, body)
        return when (val result = transport.execute(binding, request)) {
            is TransportResult.Failure -> {
                // A transport-level rate limit also sets the window, using the failure's
                // retryAfter.
                if (result.failure.kind == FailureKind.RATE_LIMITED) retryAt = result.failure.retryAfter
                throw DiscoveryServiceException(result.failure)
            }
            is TransportResult.Success -> result.response.use { response ->
                val bodyText = try {
                    // The body is read before the status check, so error responses are bounded
                    // too. A read overflow is reported as PARSE.
                    response.body.readBoundedUtf8()
                } catch (_: DiscoveryServiceException) {
                    throw DiscoveryServiceException(ServiceFailure(FailureKind.PARSE, "The discovery service returned an oversized response"))
                }
                if (response.statusCode !in 200..299) {
                    // Retry-After is resolved against the current clock, and a rate-limit status
                    // opens the window.
                    val failure = HttpFailureMapper.status(
                        response.statusCode,
                        response.headers.firstHeader("Retry-After"),
                        clock.instant(),
                    )
                    if (failure.kind == FailureKind.RATE_LIMITED) retryAt = failure.retryAfter
                    throw DiscoveryServiceException(failure)
                }
                // Only the status, headers and text leave this block, because use closes the
                // response.
                DiscoveryRawResponse(response.statusCode, response.headers, bodyText)
            }
        }
    }

    /**
     * The cap is the size a cached discovery payload may hold, so every body read can be cached.
     */
    private suspend fun InputStream.readBoundedUtf8(): String = try {
        readBoundedResponse(MAX_RESPONSE_BYTES).toString(StandardCharsets.UTF_8)
    } catch (_: BoundedResponseTooLargeException) {
        throw DiscoveryServiceException(ServiceFailure(FailureKind.PARSE, "The discovery service returned an oversized response"))
    }

    // Header names are matched without regard to case; only the first value counts.
    private fun Map<String, List<String>>.firstHeader(name: String): String? =
        entries.firstOrNull { (key, _) -> key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    private companion object {
        const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
    }
}

/**
 * Discovery providers have one fixed HTTPS origin each, so a binding that points anywhere else,
 * or below a base path, is refused before any request is built.
 */
internal fun requireFixedDiscoveryOrigin(binding: EndpointBinding, host: String) {
    require(binding.origin.toASCIIString() == "https://$host" && binding.basePath.trim('/').isEmpty()) {
        "This discovery service uses its fixed HTTPS API endpoint"
    }
}

/**
 * Null values are left out, so optional parameters are simply omitted; with none left the result
 * is empty, otherwise it starts with '?', e.g. "?query=blade%20runner&page=1".
 */
internal fun discoveryQuery(parameters: List<Pair<String, String?>>): String =
    parameters
        .mapNotNull { (name, value) -> value?.let { "${name.encodeDiscoveryQuery()}=${it.encodeDiscoveryQuery()}" } }
        .takeIf(List<String>::isNotEmpty)
        ?.joinToString(prefix = "?", separator = "&")
        .orEmpty()

/**
 * Spaces become "%20" rather than "+", so the text reads the same in a path segment or a query.
 */
internal fun String.encodeDiscoveryQuery(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")
