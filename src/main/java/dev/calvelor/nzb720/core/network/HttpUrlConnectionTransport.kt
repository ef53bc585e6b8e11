package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.security.VaultAccess
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.time.Clock
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Performs one endpoint-bound exchange over HttpURLConnection. Credentials come only from the
 * interceptor and trust only from the scoped TLS configuration, and the connection, every redirect
 * hop and every read of the streamed body draw on the request's one deadline.
 */
internal class HttpUrlConnectionTransport(
    private val interceptor: AuthInterceptor,
    private val tls: ScopedTlsConfiguration,
    private val connections: HttpConnectionFactory,
    private val clock: Clock,
    private val credentialAccess: VaultAccess,
) : EndpointBoundTransport {
    override suspend fun execute(
        binding: EndpointBinding,
        request: TransportRequest,
    ): TransportResult {
        // A request built for another endpoint is refused rather than rebound.
        if (request.serviceId != binding.serviceId || request.endpointId != binding.endpointId) {
            return TransportResult.Failure(policyFailure("Request is not bound to this endpoint"))
        }
        // The caller's job, not the IO context's, because the caller reads the streamed body after
        // this returns and cancelling it then must still abort the socket.
        val callerJob = coroutineContext[Job]
        val deadline = NetworkDeadline(request.timeoutMillis)
        return withContext(Dispatchers.IO) {
            try {
                EndpointUrlPolicy.validateBinding(binding)
                var target = EndpointUrlPolicy.build(
                    binding,
                    interceptor.authenticatedPath(binding, request.relativePath, credentialAccess),
                )
                var redirects = 0
                // Only the first hop carries credentials; a redirect target is asked without them.
                var includeCredentials = true
                var result: TransportResult? = null
                while (result == null) {
                    coroutineContext.ensureActive()
                    deadline.check()
                    val headers = if (includeCredentials) {
                        interceptor.headers(binding, credentialAccess)
                    } else {
                        emptyMap()
                    }
                    val query = if (includeCredentials) {
                        interceptor.queryParameters(binding, credentialAccess)
                    } else {
                        emptyMap()
                    }
                    val connection = connections.open(target.withEphemeralQuery(query).toURL())
                    when (val outcome = exchange(connection, binding, request, headers, deadline, callerJob)) {
                        is Exchange.Done -> result = outcome.result
                        is Exchange.Redirect -> when {
                            !interceptor.redirectsAllowed -> result = TransportResult.Failure(
                                policyFailure("This endpoint's authentication does not allow redirects"),
                            )
                            // The old count is compared, so five redirects are followed and the
                            // sixth is refused.
                            redirects++ >= MAX_REDIRECTS -> result = TransportResult.Failure(
                                policyFailure("The endpoint redirected too many times"),
                            )
                            else -> {
                                target = EndpointUrlPolicy.redirectTarget(binding, target, outcome.location)
                                includeCredentials = false
                            }
                        }
                    }
                }
                result
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                // A spent deadline is reported as a timeout, whatever error it surfaced as.
                val mapped = try {
                    deadline.check()
                    error
                } catch (timeout: SocketTimeoutException) {
                    timeout
                }
                TransportResult.Failure(HttpFailureMapper.exception(mapped))
            }
        }
    }

    private fun exchange(
        connection: HttpURLConnection,
        binding: EndpointBinding,
        request: TransportRequest,
        credentialHeaders: Map<String, String>,
        deadline: NetworkDeadline,
        callerJob: Job?,
    ): Exchange {
        val cancellation = callerJob.disconnectOnCancellation(connection)
        var streaming = false
        try {
            connection.apply {
                // Redirects are followed by execute, so each hop passes EndpointUrlPolicy.
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = deadline.remainingMillis()
                readTimeout = deadline.remainingMillis()
                requestMethod = request.method.name
                doInput = true
            }
            (connection as? HttpsURLConnection)?.let { secure ->
                tls.socketFactory(binding)?.let(secure::setSSLSocketFactory)
            }
            request.publicHeaders.forEach(connection::setRequestProperty)
            credentialHeaders.forEach(connection::setRequestProperty)
            request.body?.let { body ->
                connection.doOutput = true
                // Fixed-length mode sends Content-Length and streams without another buffered copy.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { stream -> stream.write(body) }
            }
            connection.readTimeout = deadline.remainingMillis()
            val status = connection.responseCode
            deadline.check()
            if (status in 300..399) {
                val location = connection.getHeaderField("Location")
                    ?: return Exchange.Done(
                        TransportResult.Failure(policyFailure("The endpoint redirected without a location")),
                    )
                return Exchange.Redirect(location)
            }
            // A rate limit is a failure here, its Retry-After read against the clock, so every
            // caller backs off from the same retry time.
            if (status == 429) {
                return Exchange.Done(
                    TransportResult.Failure(
                        HttpFailureMapper.status(status, connection.getHeaderField("Retry-After"), clock.instant()),
                    ),
                )
            }
            val body = DeadlineInputStream(
                (if (status >= 400) connection.errorStream else connection.inputStream)
                    ?: ByteArrayInputStream(ByteArray(0)),
                deadline,
            ) { remaining -> connection.readTimeout = remaining }
            streaming = true
            return Exchange.Done(
                TransportResult.Success(
                    TransportResponse(status, connection.headerFields.safeResponseHeaders(), body) {
                        cancellation?.dispose()
                        try {
                            body.close()
                        } finally {
                            connection.disconnect()
                        }
                    },
                ),
            )
        } finally {
            // Until a body is handed to the caller, every exit releases the connection here.
            if (!streaming) {
                cancellation?.dispose()
                connection.disconnect()
            }
        }
    }

    private sealed interface Exchange {
        data class Done(val result: TransportResult) : Exchange
        data class Redirect(val location: String) : Exchange
    }

    private companion object {
        const val MAX_REDIRECTS = 5
    }
}

/**
 * Disconnecting aborts a blocked socket read or write so cancellation takes effect, and
 * invokeImmediately covers a job that is already cancelling.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun Job?.disconnectOnCancellation(connection: HttpURLConnection): DisposableHandle? =
    this?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) connection.disconnect()
    }

internal fun policyFailure(message: String): ServiceFailure =
    ServiceFailure(FailureKind.POLICY, message)

/**
 * Null header names, such as the status line key, and null value lists are dropped, and matching
 * ignores case.
 */
internal fun Map<String?, List<String>?>.safeResponseHeaders(): Map<String, List<String>> =
    mapNotNull { (name, values) ->
        name?.takeIf { values != null && it.lowercase(Locale.ROOT) !in sensitiveResponseHeaders }
            ?.to(values.orEmpty().toList())
    }.toMap()

/**
 * Adds authentication query parameters, whose names must match a restricted
 * pattern, to a service URL.  Values are encoded here, preventing an
 * authentication parameter from smuggling additional query items or changing
 * the path and fragment.
 */
internal fun URI.withEphemeralQuery(parameters: Map<String, String>): URI {
    if (parameters.isEmpty()) return this
    val query = parameters.entries.joinToString("&") { (name, value) ->
        require(name.matches(Regex("[A-Za-z][A-Za-z0-9._~-]{0,63}"))) {
            "Invalid query authentication parameter"
        }
        "$name=${value.rfc3986()}"
    }
    // An existing query is extended with "&" rather than replaced, so service parameters are kept.
    val separator = if (rawQuery.isNullOrEmpty()) "?" else "&"
    return URI.create("${toASCIIString()}$separator$query")
}

/**
 * Each UTF-8 byte outside the unreserved set is percent-encoded with two uppercase hex digits,
 * e.g. a space becomes %20 and "é" becomes %C3%A9.
 */
private fun String.rfc3986(): String = encodeToByteArray().joinToString("") { byte ->
    val value = byte.toInt() and 0xff
    val char = value.toChar()
    // The 0x80 check keeps non-ASCII letters that isLetterOrDigit accepts from passing through
    // unencoded.
    if (value < 0x80 && (char.isLetterOrDigit() || char in "-._~")) char.toString()
    else "%${value.toString(16).uppercase(Locale.ROOT).padStart(2, '0')}"
}

// Response headers that may carry credentials or session state are dropped.
private val sensitiveResponseHeaders = setOf(
    "authorization",
    "proxy-authorization",
    "cookie",
    "set-cookie",
    "x-api-key",
    "x-auth-token",
)
