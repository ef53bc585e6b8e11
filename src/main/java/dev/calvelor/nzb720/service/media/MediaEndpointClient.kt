/*
 * Sends HTTP requests over a transport tied to one endpoint binding and turns each reply into a
 * MediaCallResult. The public verbs fill in the method, headers and body, then hand off to call.
 * call builds a TransportRequest, runs it, and checks the status, then the body size, then the
 * JSON, in that order. A non-2xx status is mapped through HttpFailureMapper together with any
 * Retry-After value. A body past MAX_RESPONSE_BYTES or one that is not valid JSON becomes a PARSE
 * failure. requireJson and mediaQuery let adapters unwrap results and build query strings.
 */
package dev.calvelor.nzb720.service.media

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
import java.time.Instant

internal class MediaEndpointClient(
    private val serviceId: ServiceId,
    private val binding: EndpointBinding,
    private val transport: EndpointBoundTransport,
) {
    /**
     * Construction throws IllegalArgumentException when the binding's serviceId differs from the
     * one given, so every request pairs this service with this binding's endpoint.
     */
    init {
        require(binding.serviceId == serviceId) { "Endpoint binding belongs to a different service" }
    }

    /**
     * Sends a GET with Accept: application/json and no body. allowEmptyResponse stays false, so a
     * blank body goes to the JSON parser rather than becoming Null.
     */
    internal suspend fun get(path: String): MediaCallResult =
        call(HttpMethod.GET, path)

    /**
     * Encodes the body as UTF-8 bytes and sends it with JSON Content-Type and Accept headers. A
     * blank reply is handled as it is in get.
     */
    internal suspend fun postJson(path: String, body: String): MediaCallResult =
        call(
            method = HttpMethod.POST,
            path = path,
            headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
            ),
            body = body.toByteArray(StandardCharsets.UTF_8),
        )

    /**
     * Works exactly like postJson but sends the request as a PUT.
     */
    internal suspend fun putJson(path: String, body: String): MediaCallResult =
        call(
            method = HttpMethod.PUT,
            path = path,
            headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
            ),
            body = body.toByteArray(StandardCharsets.UTF_8),
        )

    /**
     * This is the only verb that accepts a blank 2xx reply (such as a 204 with no body), mapping
     * it to MediaJsonValue.Null.
     */
    internal suspend fun delete(path: String): MediaCallResult =
        call(HttpMethod.DELETE, path, allowEmptyResponse = true)

    /**
     * The headers default applies only when a caller passes no headers. Passing headers replaces
     * the default entirely, which is why postJson and putJson repeat Accept.
     */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        headers: Map<String, String> = mapOf("Accept" to "application/json"),
        body: ByteArray? = null,
        allowEmptyResponse: Boolean = false,
    ): MediaCallResult {
        val request = TransportRequest(
            serviceId = serviceId,
            endpointId = binding.endpointId,
            method = method,
            relativePath = path,
            publicHeaders = headers,
            body = body,
        )
        // Transport failures pass through unchanged. `use` closes a successful response on every
        // path, including the early return@use after a failed read.
        return when (val result = transport.execute(binding, request)) {
            is TransportResult.Failure -> MediaCallResult.Failure(result.failure)
            is TransportResult.Success -> result.response.use { response ->
                if (response.statusCode !in 200..299) {
                    // For a non-2xx status the body is never read, and the failure is built from
                    // the status and headers alone.
                    MediaCallResult.Failure(httpFailure(response.statusCode, response.headers))
                } else {
                    // Size is checked before parsing. An oversized body arrives here as
                    // MediaServiceException, and its specific message is replaced by this general
                    // PARSE message.
                    val text = try {
                        response.body.readBoundedUtf8()
                    } catch (error: MediaServiceException) {
                        return@use MediaCallResult.Failure(
                            ServiceFailure(FailureKind.PARSE, "The service returned an invalid response"),
                        )
                    }
                    // isBlank also counts whitespace-only bodies as empty, so a delete that
                    // returns "\n" yields Null.
                    if (allowEmptyResponse && text.isBlank()) {
                        MediaCallResult.Json(MediaJsonValue.Null)
                    } else {
                        try {
                            // Any parser rejection becomes a PARSE failure instead of an
                            // exception, so callers always get a MediaCallResult.
                            MediaCallResult.Json(parseMediaJson(text))
                        } catch (error: MediaJsonParseException) {
                            MediaCallResult.Failure(
                                ServiceFailure(FailureKind.PARSE, "The service returned invalid JSON"),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Retry-After is matched without regard to case and resolved against the current time.
     */
    private fun httpFailure(statusCode: Int, headers: Map<String, List<String>>): ServiceFailure {
        // Only the first value of the first header named Retry-After (in any letter case) is used.
        // A missing header passes null to the mapper.
        val retryAfter = headers.entries.firstOrNull { (name, _) -> name.equals("Retry-After", ignoreCase = true) }
            ?.value
            ?.firstOrNull()
        return HttpFailureMapper.status(statusCode, retryAfter, Instant.now())
    }

    /**
     * Reads at most MAX_RESPONSE_BYTES and decodes them as UTF-8. The bounded reader's exception
     * is rethrown as MediaServiceException, which call catches.
     */
    private suspend fun InputStream.readBoundedUtf8(): String = try {
        readBoundedResponse(MAX_RESPONSE_BYTES).toString(StandardCharsets.UTF_8)
    } catch (_: BoundedResponseTooLargeException) {
        throw MediaServiceException(ServiceFailure(FailureKind.PARSE, "The service returned an oversized response"))
    }

    private companion object {
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes, which is 4 MiB.
         */
        const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
    }
}

/**
 * Turns a failed call into a MediaServiceException, so adapters read the JSON or fail with the
 * call's own failure.
 */
internal fun MediaCallResult.requireJson(): MediaJsonValue = when (this) {
    is MediaCallResult.Json -> value
    is MediaCallResult.Failure -> throw MediaServiceException(failure)
}

/**
 * Null values are left out; with none left the result is empty, otherwise it starts with '?', e.g.
 * "?cmd=get_history&start=0". Spaces become "%20" rather than "+".
 */
internal fun mediaQuery(vararg parameters: Pair<String, Any?>): String =
    parameters
        .mapNotNull { (name, value) -> value?.let { "${name.queryPart()}=${it.toString().queryPart()}" } }
        .takeIf(List<String>::isNotEmpty)
        ?.joinToString(prefix = "?", separator = "&")
        .orEmpty()

/**
 * URLEncoder encodes in form style, turning spaces into '+' and a literal '+' into "%2B".
 * Replacing '+' afterwards therefore changes only spaces, so "a b+c" becomes "a%20b%2Bc".
 */
private fun String.queryPart(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")
