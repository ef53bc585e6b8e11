/*
 * Sends downloader HTTP requests to a bound endpoint and attaches vault-held credentials only on
 * the first hop. execute validates the binding, builds the target and then loops over hops. In
 * each hop, prepare attaches authentication (a query key, a Basic header, a login form, a JSON-RPC
 * password or a stored session cookie), and dispatch sends the request and reads a bounded
 * response. A 3xx answer feeds back into the loop, up to a redirect cap. A shared cookie map per
 * endpoint is filled from Set-Cookie headers on successful responses and cleared on 401/403 or by
 * clearSessions. One NetworkDeadline bounds every step.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.network.CredentialAccessException
import dev.calvelor.nzb720.core.network.DeadlineInputStream
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointUrlPolicy
import dev.calvelor.nzb720.core.network.HttpConnectionFactory
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.NetworkDeadline
import dev.calvelor.nzb720.core.network.PlatformHttpConnectionFactory
import dev.calvelor.nzb720.core.network.PlatformTlsConfiguration
import dev.calvelor.nzb720.core.network.ScopedTlsConfiguration
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.network.disconnectOnCancellation
import dev.calvelor.nzb720.core.network.readBoundedResponse
import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.security.VaultId
import dev.calvelor.nzb720.service.download.DownloadAuthentication
import dev.calvelor.nzb720.service.download.DownloadTransport
import dev.calvelor.nzb720.service.download.DownloadTransportRequest
import dev.calvelor.nzb720.service.download.DownloadTransportResult
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Executes adapter-built requests against endpoint-bound targets.
 * Credential material is read from the vault while a request is prepared
 * and wiped once the request has been dispatched.
 */
class EndpointDownloadTransport(
    private val vault: CredentialVault,
    private val references: VaultReferenceResolver,
    private val tls: ScopedTlsConfiguration = PlatformTlsConfiguration,
    private val connections: HttpConnectionFactory = PlatformHttpConnectionFactory,
    private val credentialAccess: VaultAccess = VaultAccess.FOREGROUND_AUTHENTICATED,
) : DownloadTransport {
    /**
     * Cookie jar shared across calls and coroutines, keyed by endpoint and namespace. Each entry's
     * map is replaced whole on update, never mutated in place.
     */
    private val cookies = ConcurrentHashMap<CookieScope, Map<String, String>>()

    /**
     * Runs on the IO dispatcher. Every Exception other than cancellation is returned as a Failure
     * result instead of being thrown.
     */
    override suspend fun execute(
        binding: EndpointBinding,
        request: DownloadTransportRequest,
    ): DownloadTransportResult = withContext(Dispatchers.IO) {
        // A blank service id is refused before any vault or network work. So is a path beginning
        // with '//', which URI syntax reads as an authority rather than a path.
        if (binding.serviceId.value.isBlank() || request.relativePath.startsWith("//")) {
            return@withContext failure(FailureKind.POLICY, "Downloader request is not endpoint-bound")
        }
        // Declared outside the try so the catch can ask whether an exhausted deadline caused the
        // error. It stays null if validation throws first.
        var requestDeadline: NetworkDeadline? = null
        try {
            EndpointUrlPolicy.validateBinding(binding)
            val deadline = NetworkDeadline(request.timeoutMillis)
            requestDeadline = deadline
            // The same budget also caps the whole coroutine. On expiry the block yields null,
            // which becomes a TIMEOUT failure.
            withTimeoutOrNull(request.timeoutMillis) {
                // The adapter's session query parameter, if any, is added only here. Redirect
                // targets come from Location and do not get it added again.
                var target = EndpointUrlPolicy.build(binding, request.relativePath)
                    .let { uri -> request.sessionQuery?.let { (name, value) -> uri.withQuery(name, value) } ?: uri }
                var redirects = 0
                // Only the first hop carries credentials; redirect targets are requested without them.
                var includeCredentials = true
                var result: DownloadTransportResult? = null
                while (result == null) {
                    // Cancellation and the deadline are checked before each hop, so a long
                    // redirect chain stops promptly.
                    coroutineContext.ensureActive()
                    deadline.check()
                    // Runs once per hop. When includeCredentials is false, prepare does not touch
                    // the vault at all.
                    val prepared = prepare(binding, request, target, includeCredentials)
                    try {
                        deadline.check()
                        val connection = connections.open(prepared.target.toURL())
                        when (val outcome = dispatch(connection, binding, request, prepared, deadline)) {
                            is DispatchResult.Response -> result = outcome.result
                            is DispatchResult.Redirect -> {
                                // The post-increment compares the count from before this hop. With
                                // MAX_REDIRECTS at 5, counts 0 through 4 follow the redirect, and
                                // the sixth 3xx yields a POLICY failure.
                                if (redirects++ >= MAX_REDIRECTS) {
                                    result = failure(
                                        FailureKind.POLICY,
                                        "Downloader redirected too many times",
                                    )
                                } else {
                                    // Resolves Location against the current target through the
                                    // binding's URL policy. If that throws, the loop ends in the
                                    // catch below.
                                    target = EndpointUrlPolicy.redirectTarget(
                                        binding,
                                        target,
                                        outcome.location,
                                    )
                                }
                            }
                        }
                    } finally {
                        // Zeroes this hop's body bytes whether dispatch returned a response,
                        // returned a redirect or threw.
                        prepared.clear()
                    }
                    // From the second pass on, each redirect hop goes out with no auth and no
                    // cookies, and its responses are not captured into the jar.
                    includeCredentials = false
                }
                result
            } ?: failure(
                FailureKind.TIMEOUT,
                "Downloader request exceeded its total time limit",
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancellation propagates; the general catch below would otherwise
            // swallow it.
            throw error
        } catch (error: Exception) {
            // If the coroutine was cancelled while an error was in flight, this throws
            // cancellation instead of reporting the error.
            coroutineContext.ensureActive()
            // An exhausted request deadline is reported as a timeout instead of the original error.
            val mapped = try {
                // The catch shows that check signals an exhausted budget with
                // SocketTimeoutException. So an I/O error that occurs after the budget runs out is
                // reported as a timeout; otherwise the original error is mapped.
                requestDeadline?.check()
                error
            } catch (timeout: SocketTimeoutException) {
                timeout
            }
            DownloadTransportResult.Failure(HttpFailureMapper.exception(mapped))
        }
    }

    /**
     * Drops the stored cookies for every endpoint. Later SessionCookie requests fail until a
     * successful response sets cookies again.
     */
    fun clearSessions() {
        cookies.clear()
    }

    /**
     * Builds the URI, body, headers and cookie scope for one hop. The body is always either a copy
     * of the adapter's array or a newly built array, so the wipe in execute never touches the
     * caller's data. Vault bytes are zeroed in each branch's finally once they have been encoded.
     */
    private suspend fun prepare(
        binding: EndpointBinding,
        request: DownloadTransportRequest,
        uri: URI,
        includeCredentials: Boolean,
    ): PreparedRequest {
        // Redirect hops have no auth headers and a null scope, so captureCookies ignores their
        // responses.
        if (!includeCredentials) {
            return PreparedRequest(uri, request.body?.copyOf(), emptyMap(), null)
        }
        return when (val auth = request.auth) {
            DownloadAuthentication.None -> PreparedRequest(uri, request.body?.copyOf(), emptyMap(), null)
            is DownloadAuthentication.ApiKeyQuery -> {
                // Only the literal parameter name apikey passes. Any other name throws
                // IllegalArgumentException, which execute returns as a Failure.
                require(auth.parameterName == "apikey") {
                    "Downloader query credential is not allow-listed"
                }
                // Uses the endpoint's API key reference if one resolves; otherwise it uses the
                // request's opaque handle in foreground mode (see openHandle).
                val secret = openHandle(auth.credential.opaqueId, binding, SecretPurpose.API_KEY)
                val target = try {
                    uri.withQuery(
                        auth.parameterName,
                        String(secret, StandardCharsets.UTF_8),
                    )
                } finally { secret.fill(0) }
                // The scope is fixed per endpoint for this scheme. No cookie is sent here, but
                // cookies from its 2xx responses are stored under this scope.
                PreparedRequest(
                    target,
                    request.body?.copyOf(),
                    emptyMap(),
                    CookieScope(binding.endpointId, "sabnzbd"),
                )
            }
            is DownloadAuthentication.Basic -> {
                // Both values come only from the endpoint's references. There is no handle
                // fallback, and a missing reference throws.
                val username = openPurpose(binding, SecretPurpose.USERNAME)
                val password = openPurpose(binding, SecretPurpose.PASSWORD)
                // Builds user:password in one buffer. For example, a 3-byte user and a 4-byte
                // password give 8 bytes, with the colon at index 3 and the password starting at
                // index 4.
                val credentials = ByteArray(username.size + password.size + 1)
                try {
                    username.copyInto(credentials)
                    credentials[username.size] = ':'.code.toByte()
                    password.copyInto(credentials, username.size + 1)
                    val headers = linkedMapOf(
                        "Authorization" to "Basic ${
                            Base64.getEncoder().encodeToString(credentials)
                        }",
                    )
                    val scope = CookieScope(binding.endpointId, "basic")
                    // Replays cookies stored from earlier 2xx responses under the basic scope of
                    // this endpoint.
                    cookies[scope]?.toCookieHeader()?.let { cookie -> headers["Cookie"] = cookie }
                    PreparedRequest(uri, request.body?.copyOf(), headers, scope)
                } finally {
                    username.fill(0)
                    password.fill(0)
                    credentials.fill(0)
                }
            }
            is DownloadAuthentication.FormCredentials -> {
                // Only the field names username and password are accepted; any other pair throws.
                require(
                    auth.usernameField == "username" &&
                        auth.passwordField == "password",
                ) { "Downloader login fields are not allow-listed" }
                // The form replaces the body entirely, so a non-null adapter body is refused
                // rather than silently dropped.
                require(request.body == null) {
                    "A credential form cannot merge an adapter body"
                }
                val username = openPurpose(binding, SecretPurpose.USERNAME)
                val password = openPurpose(binding, SecretPurpose.PASSWORD)
                // Builds a form-encoded body. For example, user 'a b' and password 'p&1' give
                // username=a+b&password=p%261.
                val body = try {
                    (
                        "${auth.usernameField}=${username.formEncoded()}&" +
                            "${auth.passwordField}=${password.formEncoded()}"
                        ).toByteArray(StandardCharsets.UTF_8)
                } finally { username.fill(0); password.fill(0) }
                PreparedRequest(
                    uri,
                    body,
                    emptyMap(),
                    CookieScope(binding.endpointId, "qbittorrent"),
                )
            }
            is DownloadAuthentication.JsonRpcPassword -> {
                // Resolves the same way as the API key branch: the endpoint reference first, then
                // the handle in foreground mode.
                val password = openHandle(auth.credential.opaqueId, binding, SecretPurpose.PASSWORD)
                val body = try {
                    // The adapter must supply a JSON-RPC body with a null placeholder at
                    // parameterIndex. The password is written there as a JSON string.
                    val source = request.body
                        ?: throw IllegalArgumentException("JSON-RPC login body is missing")
                    substituteJsonRpcPassword(source, auth.parameterIndex, password)
                } finally {
                    password.fill(0)
                }
                PreparedRequest(
                    uri,
                    body,
                    emptyMap(),
                    CookieScope(binding.endpointId, "deluge"),
                )
            }
            is DownloadAuthentication.SessionCookie -> {
                // The namespace must be 1 to 40 letters, digits, dots, underscores or hyphens
                // before it is used as a jar key.
                require(auth.namespace.matches(Regex("[A-Za-z0-9._-]{1,40}"))) {
                    "Cookie namespace is invalid"
                }
                val scope = CookieScope(binding.endpointId, auth.namespace)
                // Only replays an existing session. With no stored cookies for this scope the
                // request fails instead of going out unauthenticated.
                val cookie = cookies[scope]?.toCookieHeader()
                    ?: throw IllegalArgumentException("Downloader session is unavailable")
                PreparedRequest(
                    uri,
                    request.body?.copyOf(),
                    mapOf("Cookie" to cookie),
                    scope,
                )
            }
        }
    }

    /**
     * Sends one hop on an opened connection and classifies the answer. A 3xx with Location returns
     * a Redirect for execute to follow. Every other status, 4xx and 5xx included, returns a
     * Success carrying the status, filtered headers and a size-bounded body. The finally block
     * disposes the cancellation handle and disconnects the connection.
     */
    private suspend fun dispatch(
        connection: HttpURLConnection,
        binding: EndpointBinding,
        request: DownloadTransportRequest,
        prepared: PreparedRequest,
        deadline: NetworkDeadline,
    ): DispatchResult {
        // The handle may be null; when present it is disposed in finally before the connection is
        // disconnected.
        val cancellationHandle = coroutineContext[Job].disconnectOnCancellation(connection)
        try {
            connection.apply {
                // Redirects are followed by execute instead of the platform, so each hop passes
                // the URL policy and later hops drop credentials.
                instanceFollowRedirects = false
                useCaches = false
                // Both socket timeouts come from the shared deadline at this point, not from the
                // request's full timeout.
                connectTimeout = deadline.remainingMillis()
                readTimeout = deadline.remainingMillis()
                requestMethod = request.method.name
                doInput = true
            }
            (connection as? HttpsURLConnection)?.let { secure ->
                tls.socketFactory(binding)?.let(secure::setSSLSocketFactory)
            }
            // Adapter header names must be HTTP token characters, at most 128 of them. Values may
            // contain no character below space, which excludes CR and LF. Credential headers are
            // refused because only prepare may set them. A violation throws
            // IllegalArgumentException.
            request.headers.forEach { (name, value) ->
                require(name.matches(HEADER_NAME) && value.none { it == '\r' || it == '\n' || it < ' ' })
                require(name.lowercase(Locale.ROOT) !in SECRET_HEADERS)
                connection.setRequestProperty(name, value)
            }
            // Applied after the adapter headers. Since the loop above rejects these names,
            // Authorization and Cookie can only come from prepare.
            prepared.headers.forEach(connection::setRequestProperty)
            prepared.body?.let { body ->
                require(body.size <= MAX_REQUEST_BYTES) { "Downloader request body is too large" }
                coroutineContext.ensureActive(); deadline.check()
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { stream -> stream.write(body) }
                coroutineContext.ensureActive(); deadline.check()
            }
            // Reading responseCode performs the exchange if no body has started it.
            val status = connection.responseCode
            coroutineContext.ensureActive(); deadline.check()
            // Every 3xx status is treated as a redirect. Without a Location header it ends as a
            // POLICY failure instead of a response.
            if (status in 300..399) {
                val location = connection.getHeaderField("Location")
                if (location == null) {
                    return DispatchResult.Response(
                        failure(FailureKind.POLICY, "Downloader redirect had no location"),
                    )
                }
                deadline.check()
                return DispatchResult.Redirect(location)
            }
            // A 401 or 403 removes the stored sessions of this endpoint in every namespace, so
            // they are not replayed.
            if (status in setOf(401, 403)) {
                clearEndpoint(binding.endpointId)
            }
            // Only 2xx responses update the jar, and only on hops that carry a scope, which means
            // the first hop.
            if (status in 200..299) captureCookies(connection, prepared.cookieScope)
            // Error statuses read errorStream, which may be null; a missing stream gives an empty
            // body. The wrapper passes remaining time to the callback, which lowers readTimeout,
            // and reading is bounded by MAX_RESPONSE_BYTES.
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use {
                    DeadlineInputStream(it, deadline) { remaining -> connection.readTimeout = remaining.toInt() }
                        .readBoundedResponse(MAX_RESPONSE_BYTES)
                } ?: ByteArray(0)
            coroutineContext.ensureActive(); deadline.check()
            // Drops the null key that HttpURLConnection uses for the status line, plus every
            // credential header including Set-Cookie, then copies the values into new lists.
            val headers = connection.headerFields
                .filterKeys { it != null && it.lowercase(Locale.ROOT) !in SECRET_HEADERS }
                .mapKeys { (key, _) -> requireNotNull(key) }
                .mapValues { (_, values) -> values.toList() }
            deadline.check()
            return DispatchResult.Response(
                DownloadTransportResult.Success(status, headers, body),
            )
        } finally {
            cancellationHandle?.dispose()
            connection.disconnect()
        }
    }

    /**
     * Requires a reference that resolves for this endpoint and purpose; otherwise it throws
     * IllegalArgumentException.
     */
    private suspend fun openPurpose(binding: EndpointBinding, purpose: SecretPurpose): ByteArray {
        val reference = references.resolve(binding.serviceId, binding.endpointId, purpose)
            ?: throw IllegalArgumentException("Required credential is unavailable")
        return open(reference, binding)
    }

    /**
     * Prefers the endpoint's own reference. Only in FOREGROUND_AUTHENTICATED mode does it fall
     * back to the request's opaque handle, so other access modes need a resolvable reference.
     */
    private suspend fun openHandle(
        handle: String,
        binding: EndpointBinding,
        purpose: SecretPurpose,
    ): ByteArray {
        val reference = references.resolve(binding.serviceId, binding.endpointId, purpose)
            ?: if (credentialAccess == VaultAccess.FOREGROUND_AUTHENTICATED) {
                VaultSecretReference(VaultId(handle), purpose)
            } else {
                throw IllegalArgumentException("Required polling credential is unavailable")
            }
        return open(reference, binding)
    }

    /**
     * Returns a copy of the secret bytes, which the caller must zero; use closes the vault
     * material afterwards. Argument, security and cancellation errors propagate unchanged, and any
     * other Exception is wrapped in CredentialAccessException.
     */
    private suspend fun open(
        reference: VaultSecretReference,
        binding: EndpointBinding,
    ): ByteArray = try {
        vault.open(
            reference.id,
            VaultBinding(
                binding.serviceId,
                binding.endpointId,
                reference.purpose,
                reference.sourcePurpose,
            ),
            credentialAccess,
        ).use { material -> material.useBytes(ByteArray::copyOf) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: IllegalArgumentException) {
        throw error
    } catch (error: SecurityException) {
        throw error
    } catch (error: Exception) {
        throw CredentialAccessException(error)
    }

    /**
     * Collects Set-Cookie headers in any letter case and keeps only the name=value part before the
     * first semicolon. It drops pairs with invalid names or with control characters in the value.
     * New pairs win over stored ones: stored {SID=a} plus 'SID=b; Path=/' gives {SID=b}.
     */
    private fun captureCookies(connection: HttpURLConnection, scope: CookieScope?) {
        if (scope == null) return
        val parsed = connection.headerFields.entries
            .filter { (name, _) -> name != null && name.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value }
            .mapNotNull { value ->
                value.substringBefore(';').split('=', limit = 2)
                    .takeIf { it.size == 2 && it[0].matches(COOKIE_NAME) && it[1].none(Char::isISOControl) }
                    ?.let { it[0] to it[1] }
            }.toMap()
        // A 2xx with no valid cookies leaves the stored session untouched.
        if (parsed.isNotEmpty()) cookies[scope] = cookies[scope].orEmpty() + parsed
    }

    /**
     * Removes every namespace for this endpoint and leaves other endpoints alone.
     */
    private fun clearEndpoint(endpointId: EndpointId) {
        cookies.keys.removeAll { it.endpointId == endpointId }
    }

    /**
     * The jar key, which lets one endpoint hold a separate session for each auth scheme or
     * namespace.
     */
    private data class CookieScope(val endpointId: EndpointId, val namespace: String)
    private sealed interface DispatchResult {
        data class Response(val result: DownloadTransportResult) : DispatchResult
        data class Redirect(val location: String) : DispatchResult
    }

    /**
     * Per-hop request parts built by prepare. clear zeroes only the body.
     */
    private class PreparedRequest(
        val target: URI,
        val body: ByteArray?,
        val headers: Map<String, String>,
        val cookieScope: CookieScope?,
    ) {
        fun clear() { body?.fill(0) }
    }

    private companion object {
        const val MAX_REDIRECTS = 5
        /**
         * 16 MiB, that is 16,777,216 bytes, for outgoing bodies.
         */
        const val MAX_REQUEST_BYTES = 16 * 1024 * 1024
        /**
         * 2 MiB, that is 2,097,152 bytes, for response bodies.
         */
        const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
        /**
         * HTTP token characters, limited to 128.
         */
        val HEADER_NAME = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
        val COOKIE_NAME = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
        /**
         * Compared in lowercase. These names are blocked from adapter headers and stripped from
         * returned response headers.
         */
        val SECRET_HEADERS = setOf(
            "authorization", "proxy-authorization", "cookie", "set-cookie",
            "x-api-key", "x-auth-token",
        )
    }
}

internal fun failure(kind: FailureKind, message: String): DownloadTransportResult.Failure =
    DownloadTransportResult.Failure(ServiceFailure(kind, message))

/**
 * Joins the pairs in map order. For example, {SID=a, lang=en} gives SID=a; lang=en.
 */
internal fun Map<String, String>.toCookieHeader(): String =
    entries.joinToString(separator = "; ") { (name, value) -> "$name=$value" }

/**
 * Appends name=value after ? when the query is null or empty, and after & otherwise. Only the
 * value is encoded, so /api?mode=x with apikey 'a b' becomes /api?mode=x&apikey=a%20b.
 */
internal fun URI.withQuery(name: String, value: String): URI =
    URI.create("${toASCIIString()}${if (rawQuery.isNullOrEmpty()) "?" else "&"}$name=${value.rfc3986()}")

/**
 * Percent-encodes the UTF-8 bytes and keeps only ASCII letters, digits and - . _ ~ as they are.
 * For example, é (bytes C3 A9) gives %C3%A9, and padStart keeps small bytes two wide, so a newline
 * gives %0A.
 */
private fun String.rfc3986(): String = buildString {
    val bytes = toByteArray(Charsets.UTF_8)
    for (byte in bytes) {
        val value = byte.toInt() and 0xff
        val character = value.toChar()
        if ((value < 0x80 && character.isLetterOrDigit()) || character in "-._~") {
            append(character)
        } else {
            append('%')
            append(value.toString(16).uppercase(Locale.ROOT).padStart(2, '0'))
        }
    }
}

/**
 * Encodes raw bytes without decoding them to a String first. ASCII letters, digits and - . _ *
 * stay as they are, a space becomes +, and any other byte becomes an uppercase %XX, so = gives
 * %3D.
 */
internal fun ByteArray.formEncoded(): String = buildString {
    for (byte in this@formEncoded) {
        val value = byte.toInt() and 0xff
        val character = value.toChar()
        when {
            (value < 0x80 && character.isLetterOrDigit()) || character in "-._*" -> append(character)
            character == ' ' -> append('+')
            else -> {
                append('%')
                append(value.toString(16).uppercase(Locale.ROOT).padStart(2, '0'))
            }
        }
    }
}

/**
 * Replaces the null at position parameterIndex of the first params array with the password as a
 * JSON string. For example, {"params":[null]} with index 0 and password pw gives
 * {"params":["pw"]}. The text scan tracks strings and nesting so that only top-level commas
 * separate elements.
 */
internal fun substituteJsonRpcPassword(body: ByteArray, parameterIndex: Int, password: ByteArray): ByteArray {
    require(parameterIndex >= 0) { "JSON-RPC parameter index is invalid" }
    val text = body.toString(Charsets.UTF_8)
    // Matches the first "params" key in the text, then takes the first [ after it.
    val paramsMarker = Regex("\"params\"\\s*:").find(text)
        ?: throw IllegalArgumentException("JSON-RPC params are missing")
    val arrayStart = text.indexOf('[', startIndex = paramsMarker.range.last + 1).takeIf { it >= 0 }
        ?: throw IllegalArgumentException("JSON-RPC params are malformed")
    // tokenStart marks where the current top-level element begins. inString and escaped make
    // commas and brackets inside quoted text be skipped.
    var index = arrayStart + 1
    var currentParameter = 0
    var tokenStart = index
    var inString = false
    var escaped = false
    var nestedDepth = 0

    // Walks the top-level params array, skipping strings and nested values, to find the requested element.
    while (index < text.length) {
        val character = text[index]
        if (inString) {
            if (escaped) {
                escaped = false
            } else if (character == '\\') {
                escaped = true
            } else if (character == '"') {
                inString = false
            }
        } else {
            when (character) {
                '"' -> inString = true
                '[', '{' -> nestedDepth++
                ']', '}' -> {
                    // The closing ] of params ends the last element. If that element is the
                    // requested one it is replaced; otherwise the index is past the end and the
                    // scan stops.
                    if (character == ']' && nestedDepth == 0) {
                        if (currentParameter == parameterIndex) {
                            return replaceJsonNull(text, tokenStart, index, password)
                        }
                        break
                    }
                    // A closer with no matching opener inside params throws.
                    if (--nestedDepth < 0) throw IllegalArgumentException("JSON-RPC params are malformed")
                }
                ',' -> if (nestedDepth == 0) {
                    // A top-level comma ends an element. For example, in ["u", null] with index 1,
                    // the comma advances to parameter 1, and the ] then replaces ' null'.
                    if (currentParameter == parameterIndex) {
                        return replaceJsonNull(text, tokenStart, index, password)
                    }
                    currentParameter++
                    tokenStart = index + 1
                }
            }
        }
        index++
    }
    // Reached when the index is beyond the element count, or when the text ends before params
    // closes.
    throw IllegalArgumentException("JSON-RPC password placeholder is missing")
}

/**
 * Only a literal null, with surrounding whitespace allowed, may be replaced, so a real argument is
 * never overwritten.
 */
private fun replaceJsonNull(text: String, start: Int, end: Int, password: ByteArray): ByteArray {
    if (text.substring(start, end).trim() != "null") {
        throw IllegalArgumentException("JSON-RPC password placeholder must be null")
    }
    val value = password.toString(Charsets.UTF_8)
    // The backslash is escaped first so the backslashes added by later replacements are not
    // doubled. For example, a"b becomes a\"b.
    val escaped = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\b", "\\b")
        .replace("\u000C", "\\f")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
    // Any remaining character below space has no short escape here, so it is rejected rather than
    // written raw.
    if (escaped.any { it < ' ' }) {
        throw IllegalArgumentException("Credential contains unsupported control characters")
    }
    // Splices the quoted value over the whole element range, dropping its whitespace, and
    // re-encodes the text as UTF-8.
    return (text.substring(0, start) + "\"" + escaped + "\"" + text.substring(end)).toByteArray(Charsets.UTF_8)
}
