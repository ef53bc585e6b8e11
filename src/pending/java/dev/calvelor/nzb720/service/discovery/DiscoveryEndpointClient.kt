package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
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
}
