/*
 * Base for downloader adapters that sends HTTP exchanges through call, which turns transport
 * failures and non-2xx statuses into DownloadRequestException and first fires the
 * onSessionInvalidated hook when a session looks lost. json and text decode response bodies on top
 * of call. Subclasses build requests with request, and bodies with form, jsonObject or multipart.
 * They read action parameters through helpers that throw IllegalArgumentException and run action
 * work inside actionResult, which maps those exceptions and DownloadRequestException onto
 * outcomes. Free text placed in snapshots and payloads goes through sanitize, and search yields
 * one empty page unless overridden.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.network.HttpMethod

import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The clock is a constructor argument, so every timestamp from now() can be pinned by passing a
 * fixed Clock.
 */
abstract class DownloadServiceAdapter(
    protected val config: DownloadClientConfig,
    protected val transport: DownloadTransport,
    private val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter {
    override val serviceId: ServiceId = config.serviceId

    protected fun now(): Instant = clock.instant()

    /**
     * Emits exactly one page with no items, so this downloader contributes nothing to search
     * unless a subclass overrides it.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> = flowOf(SearchPage(emptyList(), serviceId, null))

    protected suspend fun call(
        request: DownloadTransportRequest,
    ): DownloadTransportResult.Success {
        // Each request is sent against config.binding, the same binding whose endpointId
        // assertProbeContext checks.
        val response = transport.execute(config.binding, request)
        when (response) {
            is DownloadTransportResult.Failure -> {
                // The hook runs before the throw, so a subclass can drop its session while the
                // exception still reaches the caller.
                if (response.failure.kind in setOf(FailureKind.AUTHENTICATION, FailureKind.AUTHORIZATION)) {
                    onSessionInvalidated()
                }
                throw DownloadRequestException(response.failure)
            }
            is DownloadTransportResult.Success -> {
                // Any 2xx passes unchanged, for example a 204 with an empty body.
                if (response.statusCode in 200..299) return response
                // A 400 to a request carrying a session token is how µTorrent refuses a stale token.
                if (response.statusCode in setOf(401, 403) || response.statusCode == 400 && request.sessionQuery != null) onSessionInvalidated()
                // Every other status throws; a 400 without a session query, or a 500, throws
                // without invalidating, and httpFailure sets the failure kind.
                throw DownloadRequestException(httpFailure(response.statusCode, response.headers))
            }
        }
    }

    /**
     * Default does nothing; call invokes it for 401, 403, auth-kind transport failures and a 400
     * on a session-carrying request.
     */
    protected open fun onSessionInvalidated() = Unit

    /**
     * Transport and HTTP errors propagate from call unchanged; only a body that fails to parse
     * becomes a PARSE failure.
     */
    internal suspend fun json(request: DownloadTransportRequest): JsonValue {
        val response = call(request)
        return try {
            JsonParser(response.body.toString(StandardCharsets.UTF_8)).parse()
        } catch (_: JsonParseException) {
            throw DownloadRequestException(
                ServiceFailure(FailureKind.PARSE, "The downloader returned malformed JSON"),
            )
        }
    }

    /**
     * Leading and trailing whitespace is trimmed, so a body of "Ok\n" compares equal to "Ok".
     */
    protected suspend fun text(request: DownloadTransportRequest): String =
        call(request).body.toString(StandardCharsets.UTF_8).trim()

    /**
     * The timeout always comes from config; callers can set method, path, auth, headers and body
     * only.
     */
    protected fun request(
        method: HttpMethod,
        path: String,
        auth: DownloadAuthentication = DownloadAuthentication.None,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): DownloadTransportRequest = DownloadTransportRequest(
        method = method,
        relativePath = path,
        headers = headers,
        body = body,
        auth = auth,
        timeoutMillis = config.timeoutMillis,
    )

    /**
     * The mapping lambda runs only when a credential is configured; with none, an AUTHENTICATION
     * failure is thrown, which actionResult reports as FAILED.
     */
    protected fun requireCredential(
        authentication: (CredentialHandle) -> DownloadAuthentication,
    ): DownloadAuthentication {
        val credential = config.credential?.let(authentication) ?: throw DownloadRequestException(
            ServiceFailure(FailureKind.AUTHENTICATION, "This downloader requires configured credentials"),
        )
        return credential
    }

    /**
     * Returns null when the context matches; the service is checked before the endpoint, so a
     * context wrong on both reports the service mismatch.
     */
    protected fun assertProbeContext(context: RequestContext): ProbeResult.Incompatible? = when {
        context.serviceId != serviceId ->
            ProbeResult.Incompatible("Probe was sent to another service", now())
        context.endpointId != config.binding.endpointId ->
            ProbeResult.Incompatible("Probe was sent to another endpoint", now())
        else -> null
    }

    /**
     * The sanitized title is inserted first and payload is added after it, so a "title" key in
     * payload replaces it while insertion order is kept; parentId fills both the ref and the
     * parentId field.
     */
    protected fun snapshot(
        remoteId: String,
        state: String,
        title: String,
        payload: Map<String, EntityValue> = emptyMap(),
        updatedAt: Instant = now(),
        parentId: String? = null,
        sortTime: Instant? = null,
    ): EntitySnapshot = EntitySnapshot(
        ref = ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId(remoteId), parentId?.let(::RemoteId)),
        parentId = parentId?.let(::RemoteId),
        sortTime = sortTime,
        coarseState = state,
        payload = linkedMapOf<String, EntityValue>("title" to EntityValue.Text(sanitize(title)))
            .apply { putAll(payload) },
        etag = null,
        updatedAt = updatedAt,
    )

    /**
     * The block returns an optional command id. A DownloadRequestException gives FAILED with its
     * failure. An IllegalArgumentException, as raised by the action helpers, targetId or
     * validateAddUrl, gives REJECTED as UNSUPPORTED. Other exceptions propagate.
     */
    protected suspend fun actionResult(
        actionId: ActionId,
        block: suspend () -> String? = { null },
    ): ActionResult = try {
        ActionResult(actionId, ActionOutcome.COMPLETED, now(), commandId = block(), failure = null)
    } catch (exception: DownloadRequestException) {
        ActionResult(actionId, ActionOutcome.FAILED, now(), commandId = null, failure = exception.failure)
    } catch (_: IllegalArgumentException) {
        ActionResult(
            actionId,
            ActionOutcome.REJECTED,
            now(),
            commandId = null,
            failure = ServiceFailure(FailureKind.UNSUPPORTED, "That action is not supported by this downloader"),
        )
    }

    // Redacts URL query strings, secret-looking parameters and multi-segment paths, then caps the length.
    protected fun sanitize(value: String): String = value.replace(
        Regex("(?i)(https?://[^\\s?]+)\\?[^\\s]+"),
        "$1?[redacted]",
    ).replace(
        Regex("(?i)(apikey|api_key|token|password|passwd|sid|session)=([^&\\s]+)"),
        "$1=[redacted]",
    ).replace(
        Regex("(?<![A-Za-z0-9])/(?:[^\\s/]+/){2,}[^\\s/]*"),
        "[path]",
    ).take(1_024)

    /**
     * A value of another ActionValue type counts as missing; when required, a blank string is
     * rejected too, but when optional, blank text is returned as is.
     */
    protected fun actionText(action: ServiceAction, key: String, required: Boolean = true): String? {
        val value = (action.parameters[key] as? ActionValue.Text)?.value
        require(!required || !value.isNullOrBlank()) { "Missing $key" }
        return value
    }

    /**
     * A non-Number value for the key is treated as absent, so a required number fails with
     * "Missing key".
     */
    protected fun actionNumber(action: ServiceAction, key: String, required: Boolean = true): Long? {
        val value = (action.parameters[key] as? ActionValue.Number)?.value
        require(!required || value != null) { "Missing $key" }
        return value
    }

    /**
     * Never throws: an absent or non-Flag parameter yields the fallback.
     */
    protected fun actionFlag(action: ServiceAction, key: String, fallback: Boolean = false): Boolean =
        (action.parameters[key] as? ActionValue.Flag)?.value ?: fallback

    protected fun actionBytes(action: ServiceAction, key: String, required: Boolean = true): ByteArray? {
        val value = (action.parameters[key] as? ActionValue.Bytes)?.value
        require(!required || value != null) { "Missing $key" }
        return value
    }

    /**
     * Throws IllegalArgumentException, so an action without a target ends as REJECTED when run
     * inside actionResult.
     */
    protected fun targetId(action: ServiceAction): String =
        action.target?.remoteId?.value ?: throw IllegalArgumentException("This action requires a download target")

    /**
     * Keys and values both pass through url and are joined in map iteration order, for example {a:
     * "x y"} gives "a=" followed by the url-encoded "x y".
     */
    protected fun form(fields: Map<String, String>): ByteArray =
        fields.entries.joinToString("&") { "${url(it.key)}=${url(it.value)}" }
            .toByteArray(StandardCharsets.UTF_8)

    protected fun jsonObject(entries: Map<String, Any?>): ByteArray =
        JsonWriter.objectValue(entries).toByteArray(StandardCharsets.UTF_8)

    /**
     * A fresh random boundary per call keeps it from matching part content; the returned pair is
     * the Content-Type header value and the body.
     */
    protected fun multipart(parts: List<MultipartPart>): Pair<String, ByteArray> {
        val boundary = "nzb720-${UUID.randomUUID()}"
        val body = buildString {
            parts.forEach { part ->
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(part.name).append('"')
                if (part.fileName != null) append("; filename=\"").append(part.fileName.replace("\"", "_")).append('"')
                append("\r\n")
                if (part.contentType != null) append("Content-Type: ").append(part.contentType).append("\r\n")
                append("\r\n")
                // ISO-8859-1 maps each byte to one char, so decoding here and re-encoding below
                // returns the original bytes, binary content included.
                append(part.content.toString(StandardCharsets.ISO_8859_1))
                append("\r\n")
            }
            // The closing delimiter carries the trailing "--" that ends the multipart body.
            append("--").append(boundary).append("--\r\n")
        }
        return "multipart/form-data; boundary=$boundary" to body.toByteArray(StandardCharsets.ISO_8859_1)
    }

    /**
     * Only supplied values are emitted: numbers become doubles and text is sanitized, so sizeBytes
     * 1000 with a blank category yields just sizeBytes 1000.0.
     */
    protected fun standardPayload(
        sizeBytes: Long? = null,
        remainingBytes: Long? = null,
        progress: Double? = null,
        downloadRate: Long? = null,
        uploadRate: Long? = null,
        category: String? = null,
        labels: List<String>? = null,
        priority: Long? = null,
        files: List<String>? = null,
        trackers: List<String>? = null,
    ): Map<String, EntityValue> = buildMap {
        sizeBytes?.let { put("sizeBytes", EntityValue.Number(it.toDouble())) }
        remainingBytes?.let { put("remainingBytes", EntityValue.Number(it.toDouble())) }
        progress?.let { put("progress", EntityValue.Number(it.toDouble())) }
        downloadRate?.let { put("downloadRateBytesPerSecond", EntityValue.Number(it.toDouble())) }
        uploadRate?.let { put("uploadRateBytesPerSecond", EntityValue.Number(it.toDouble())) }
        if (!category.isNullOrBlank()) put("category", EntityValue.Text(sanitize(category)))
        if (!labels.isNullOrEmpty()) put("labels", EntityValue.TextList(labels.map { sanitize(it) }))
        priority?.let { put("priority", EntityValue.Number(it.toDouble())) }
        if (!files.isNullOrEmpty()) put("files", EntityValue.TextList(files.map { sanitize(it) }))
        if (!trackers.isNullOrEmpty()) put("trackers", EntityValue.TextList(trackers.map { sanitize(it) }))
    }

    /**
     * No items, no cursor, and reconciledAt taken from the adapter clock.
     */
    protected fun emptyBatch(): SyncBatch =
        SyncBatch(emptyList(), emptySet(), emptyList(), nextCursor = null, reconciledAt = now())

    /**
     * The two middle collections are always empty; only items, cursor and the reconcile time vary.
     */
    protected fun batch(items: List<EntitySnapshot>, cursor: SyncCursor? = null): SyncBatch =
        SyncBatch(items, emptySet(), emptyList(), nextCursor = cursor, reconciledAt = now())

    /**
     * Standard Base64 alphabet with padding, not the URL-safe variant.
     */
    protected fun bytesBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    protected fun validateAddUrl(value: String): String {
        val uri = try {
            URI(value)
        } catch (_: URISyntaxException) {
            throw IllegalArgumentException("The download URL is invalid")
        }
        require(uri.scheme == "http" || uri.scheme == "https" || uri.scheme == "magnet") {
            "Only HTTP(S) URLs or magnets are allowed"
        }
        require(uri.userInfo == null) { "Download URLs must not embed credentials" }
        return value
    }

    /**
     * The specific branches come before the range, so 504 maps to TIMEOUT while 503 maps to
     * SERVER; a 400 becomes UNKNOWN.
     */
    protected fun httpFailure(statusCode: Int, headers: Map<String, List<String>>): ServiceFailure {
        val kind = when (statusCode) {
            401 -> FailureKind.AUTHENTICATION
            403 -> FailureKind.AUTHORIZATION
            404 -> FailureKind.NOT_FOUND
            408, 504 -> FailureKind.TIMEOUT
            429 -> FailureKind.RATE_LIMITED
            in 500..599 -> FailureKind.SERVER
            else -> FailureKind.UNKNOWN
        }
        return ServiceFailure(
            kind = kind,
            safeMessage = "Downloader request failed (HTTP $statusCode)",
            statusCode = statusCode,
        )
    }

    /**
     * The linked set keeps argument order and collapses duplicate keys, each marked available.
     */
    protected fun capabilities(vararg keys: String): Set<Capability> =
        keys.mapTo(linkedSetOf()) { Capability(it, true) }

    /**
     * Builds the counterpart of capabilities: a single key marked unavailable with an explanation.
     */
    protected fun unsupportedCapability(key: String, explanation: String): Capability =
        Capability(key = key, available = false, explanation = explanation)
}
