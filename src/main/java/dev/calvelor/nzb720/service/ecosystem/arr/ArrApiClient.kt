/*
 * Sends one request through an endpoint-bound transport and turns the outcome into an
 * ArrApiResult. request builds the headers and an optional UTF-8 JSON body, hands a
 * TransportRequest to the transport, and passes transport failures through unchanged. On a
 * transport success it reads the response on the IO dispatcher. Non-2xx statuses go through
 * httpFailure, oversized or unreadable bodies become failures, a blank body becomes ArrJson.Null,
 * and any other body is parsed as JSON. parseRetryAfter uses the injected clock so that relative
 * delays become absolute instants.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.BoundedResponseTooLargeException
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import dev.calvelor.nzb720.core.network.readBoundedResponse
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ArrApiClient(
    private val serviceId: ServiceId,

    private val binding: EndpointBinding,

    private val transport: EndpointBoundTransport,

    private val clock: Clock
) {
    internal suspend fun request(
        method: HttpMethod,
        path: String,
        body: ArrJson? = null,
        actionId: ActionId? = null
    ): ArrApiResult {
        // Content-Type is set only when a body is sent, and the action id header only when a
        // caller supplies one, so a plain GET carries neither header.
        val headers = buildMap {
            if (body != null) {
                put("Content-Type", "application/json")
            }

            if (actionId != null) {
                put("X-Nzb720-Action-Id", actionId.value)
            }
        }

        // A null body stays null rather than becoming an empty byte array.
        val requestBody = body
            ?.let(ArrJsonCodec::encode)
            ?.toByteArray(Charsets.UTF_8)

        val request = TransportRequest(
            serviceId = serviceId,
            endpointId = binding.endpointId,
            method = method,
            relativePath = path,
            publicHeaders = headers,
            body = requestBody
        )

        return when (
            val result = transport.execute(
                binding = binding,
                request = request
            )
        ) {
            is TransportResult.Failure -> {
                ArrApiResult.Failure(
                    failure = result.failure
                )
            }

            is TransportResult.Success -> {
                // The response is read on Dispatchers.IO and closed by use on every exit path,
                // including the early returns below.
                withContext(Dispatchers.IO) {
                    result.response.use { response ->
                        if (response.statusCode !in 200..299) {
                            return@use ArrApiResult.Failure(
                                failure = httpFailure(
                                    status = response.statusCode,
                                    headers = response.headers
                                )
                            )
                        }

                        // Reading stops at MAX_ECOSYSTEM_RESPONSE_BYTES. An oversized body is
                        // reported as PARSE and any other read error as OFFLINE, and both keep the
                        // status code.
                        val responseBytes = try {
                            response.body.readBoundedResponse(
                                MAX_ECOSYSTEM_RESPONSE_BYTES
                            )
                        } catch (_: BoundedResponseTooLargeException) {
                            return@use ArrApiResult.Failure(
                                failure = ServiceFailure(
                                    kind = FailureKind.PARSE,
                                    safeMessage = "The server response exceeded the safe size limit",
                                    statusCode = response.statusCode
                                )
                            )
                        } catch (_: Exception) {
                            return@use ArrApiResult.Failure(
                                failure = ServiceFailure(
                                    kind = FailureKind.OFFLINE,
                                    safeMessage = "The server response could not be read",
                                    statusCode = response.statusCode
                                )
                            )
                        }

                        val text = responseBytes
                            .toString(Charsets.UTF_8)
                            .trim()

                        // An empty or whitespace-only 2xx body, such as a 204 response, succeeds
                        // with ArrJson.Null instead of reaching the parser.
                        if (text.isEmpty()) {
                            return@use ArrApiResult.Success(
                                body = ArrJson.Null,
                                statusCode = response.statusCode
                            )
                        }

                        // Only an IllegalArgumentException from the parser becomes a
                        // malformed-JSON failure; other exceptions propagate to the caller.
                        try {
                            ArrApiResult.Success(
                                body = ArrJsonCodec.parse(text),
                                statusCode = response.statusCode
                            )
                        } catch (_: IllegalArgumentException) {
                            ArrApiResult.Failure(
                                failure = ServiceFailure(
                                    kind = FailureKind.PARSE,
                                    safeMessage = "The server returned malformed JSON",
                                    statusCode = response.statusCode
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    private fun httpFailure(
        status: Int,
        headers: Map<String, List<String>>
    ): ServiceFailure {
        // The header name is matched case-insensitively, and only the first value of the first
        // matching entry is parsed; a value that cannot be parsed leaves retryAfter null.
        val retryAfter = headers.entries
            .firstOrNull { (name, _) ->
                name.equals("Retry-After", ignoreCase = true)
            }
            ?.value
            ?.firstOrNull()
            ?.let(::parseRetryAfter)

        // For example, 503 falls in 500..599 and becomes SERVER, while 400 or 418 map to UNKNOWN.
        val kind = when (status) {
            401 -> FailureKind.AUTHENTICATION
            403 -> FailureKind.AUTHORIZATION
            404 -> FailureKind.NOT_FOUND
            408 -> FailureKind.TIMEOUT
            429 -> FailureKind.RATE_LIMITED
            in 500..599 -> FailureKind.SERVER
            else -> FailureKind.UNKNOWN
        }

        return ServiceFailure(
            kind = kind,
            safeMessage = "The server rejected the request ($status)",
            retryAfter = retryAfter,
            statusCode = status
        )
    }

    // Retry-After is either a delay in seconds or an ISO-8601 instant.
    private fun parseRetryAfter(value: String): Instant? {
        // A numeric value such as "120" yields the clock's current instant plus 120 seconds.
        value.toLongOrNull()?.let { delaySeconds ->
            return clock.instant().plusSeconds(delaySeconds)
        }

        // Any other string is tried as an Instant and yields null if it does not parse.
        return runCatching {
            Instant.parse(value)
        }.getOrNull()
    }

    private companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        const val MAX_ECOSYSTEM_RESPONSE_BYTES = 2 * 1024 * 1024
    }
}
