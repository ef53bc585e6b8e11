/*
 * Sends an NZB release from its indexer source to a Usenet download target. dispatch resolves the
 * release's source binding and fetches the NZB through the endpoint-bound transport. fetchNzb and
 * validateNzb screen the bytes, which then go either to a multipart addfile upload or to a
 * JSON-RPC version check followed by append, depending on the target kind. Both upload paths share
 * success for mapping HTTP status and parseJson for decoding. Most failures it detects surface as
 * ReleaseDispatchException carrying a ServiceFailure, and the fetched bytes are zeroed once the
 * dispatch finishes.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.CredentialHandle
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
import dev.calvelor.nzb720.service.download.DownloadAuthentication
import dev.calvelor.nzb720.service.download.DownloadTransport
import dev.calvelor.nzb720.service.download.DownloadTransportRequest
import dev.calvelor.nzb720.service.download.DownloadTransportResult
import dev.calvelor.nzb720.service.download.JsonParseException
import dev.calvelor.nzb720.service.download.JsonParser
import dev.calvelor.nzb720.service.media.MediaJsonValue as JsonValue
import dev.calvelor.nzb720.service.download.JsonWriter
import dev.calvelor.nzb720.service.download.arrayOrNull
import dev.calvelor.nzb720.service.download.bool
import dev.calvelor.nzb720.service.download.header
import dev.calvelor.nzb720.service.download.longOrNull
import dev.calvelor.nzb720.service.download.objectOrNull
import dev.calvelor.nzb720.service.download.stringOrNull
import dev.calvelor.nzb720.service.download.string

import java.io.ByteArrayOutputStream
import java.time.Clock
import java.util.Base64
import java.util.UUID

/** Dispatches NZB releases directly to SABnzbd (Web API) or NZBGet v24 (JSON-RPC). */
public class EndpointReleaseDispatchRepository(
    private val sourceBindings: Map<ServiceId, EndpointBinding>,
    private val sourceTransport: EndpointBoundTransport,
    private val downloadTransport: DownloadTransport,
    private val targetProvider: suspend () -> List<UsenetDispatchTarget>,
    private val clock: Clock = Clock.systemUTC(),
) : ReleaseDispatchRepository {
    /**
     * The provider is called again on every request, so the online flag reflects the provider's
     * current list rather than a cached one.
     */
    override suspend fun onlineTargets(): List<UsenetDispatchTarget> = targetProvider().filter {
        it.online
    }

    override suspend fun dispatch(
        release: ReleaseCandidate,
        target: UsenetDispatchTarget,
        options: ReleaseSendOptions,
    ): ReleaseDispatchReceipt {
        // A release whose source service has no binding is refused as a POLICY failure before any
        // network traffic happens.
        val sourceBinding = sourceBindings[release.sourceServiceId]
            ?: throw ReleaseDispatchException(
                ServiceFailure(
                    FailureKind.POLICY,
                    "The release source is no longer configured",
                ),
            )
        // Unlike the checks around it, these two require calls throw IllegalArgumentException
        // rather than ReleaseDispatchException.
        require(sourceBinding.serviceId == release.sourceServiceId) {
            "Release source binding is invalid"
        }
        require(release.protocol == ReleaseProtocol.USENET_NZB) {
            "Only NZB releases can be directly dispatched"
        }
        // A release without a download locator has nothing to fetch, so it is reported as a PARSE
        // failure.
        val locator = release.downloadLocator
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.PARSE, "The release has no NZB locator"),
            )
        // Declared outside the try so the finally block can zero the buffer; if fetchNzb throws,
        // it stays null and nothing is filled here.
        var nzb: ByteArray? = null
        return try {
            nzb = fetchNzb(sourceBinding, release.sourceServiceId, locator)
            // The when covers both target kinds and yields the queue item ids that go into the
            // receipt.
            val ids = when (target.kind) {
                UsenetDispatchTargetKind.SABNZBD -> uploadSabnzbd(target, nzb!!, release, options)
                UsenetDispatchTargetKind.NZBGET -> uploadNzbgetV24(target, nzb!!, release, options)
            }
            // The receipt timestamp comes from the injected clock after the upload returns, which
            // lets tests fix the time.
            ReleaseDispatchReceipt(
                serviceId = target.serviceId,
                queueItemIds = ids,
                dispatchedAt = clock.instant(),
            )
        } finally {
            // The cleartext NZB is scoped to this dispatch and cleared before returning.
            nzb?.fill(0)
        }
    }

    private suspend fun fetchNzb(
        binding: EndpointBinding,
        serviceId: ServiceId,
        locator: EndpointReleaseLocator,
    ): ByteArray {
        // A transport Failure is rethrown with its own ServiceFailure; any other result is taken
        // to be a Success and its response is used.
        val source = sourceTransport.execute(
            binding,
            TransportRequest(
                serviceId = serviceId,
                endpointId = binding.endpointId,
                method = HttpMethod.GET,
                relativePath = locator.relativePath,
                publicHeaders = mapOf("Accept" to "application/x-nzb,application/xml,text/xml"),
            ),
        ).let { if (it is TransportResult.Failure) throw ReleaseDispatchException(it.failure) else (it as TransportResult.Success).response }
        // use closes the response on every exit path, including the throws below and the early
        // return of the bytes.
        source.use {
            // Any status outside 200 to 299, for example a 302 or 404, is treated as the source
            // refusing the fetch.
            if (it.statusCode !in 200..299) {
                throw ReleaseDispatchException(
                    ServiceFailure(FailureKind.SERVER, "The source rejected the NZB fetch"),
                )
            }
            val encoding = it.headers.header("Content-Encoding")
            // Any non-blank Content-Encoding is refused, so the body read below is always the raw
            // document and never compressed data.
            if (!encoding.isNullOrBlank()) {
                throw ReleaseDispatchException(
                    ServiceFailure(FailureKind.PARSE, "Compressed NZB responses are not accepted"),
                )
            }
            val contentType = it.headers.header("Content-Type")
            // A missing Content-Type is allowed; only an HTML type is rejected here, and other
            // types are left to validateNzb.
            if (
                contentType != null &&
                contentType.contains("text/html", ignoreCase = true)
            ) {
                throw ReleaseDispatchException(
                    ServiceFailure(FailureKind.PARSE, "The source returned HTML instead of an NZB"),
                )
            }
            val bytes = try {
                // The cap is 16 * 1024 * 1024 = 16,777,216 bytes; a larger body becomes a PARSE
                // failure instead of being buffered.
                it.body.readBoundedResponse(16 * 1024 * 1024)
            } catch (_: BoundedResponseTooLargeException) {
                throw ReleaseDispatchException(
                    ServiceFailure(FailureKind.PARSE, "The NZB exceeds the 16 MiB limit"),
                )
            }
            try {
                validateNzb(bytes)
            } catch (failure: ReleaseDispatchException) {
                // The caller has not received these bytes yet, so its finally block cannot clear
                // them; they are zeroed here before rethrowing.
                bytes.fill(0)
                throw failure
            }
            return bytes
        }
    }

    private suspend fun uploadSabnzbd(
        target: UsenetDispatchTarget,
        nzb: ByteArray,
        release: ReleaseCandidate,
        options: ReleaseSendOptions,
    ): List<String> {
        // The credential is sent as an API-key query parameter; without one the upload is refused
        // as an AUTHENTICATION failure.
        val key = target.credential ?: throw ReleaseDispatchException(
            ServiceFailure(FailureKind.AUTHENTICATION, "SABnzbd needs configured credentials"),
        )
        val multipart = multipartNzb(nzb, release, options)
        val response = success(
            downloadTransport.execute(
                target.binding,
                DownloadTransportRequest(
                    method = HttpMethod.POST,
                    relativePath = "/api?mode=addfile&output=json",
                    headers = mapOf(
                        "Content-Type" to multipart.first,
                        "Accept" to "application/json",
                    ),
                    body = multipart.second,
                    auth = DownloadAuthentication.ApiKeyQuery(key),
                ),
            ),
            "SABnzbd upload failed",
        )
        val json = parseJson(response.body, "SABnzbd returned malformed JSON").objectOrNull()
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.PARSE, "SABnzbd returned malformed JSON"),
            )
        // A missing or non-boolean status counts as a refusal, just like an explicit false.
        if (json.bool("status") != true) {
            throw ReleaseDispatchException(
                ServiceFailure(FailureKind.SERVER, "SABnzbd did not accept the NZB"),
            )
        }
        // An empty id list is reported as a PARSE failure, so a successful return always has at
        // least one id.
        return json.fieldStrings("nzo_ids").takeIf { ids -> ids.isNotEmpty() }
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.PARSE, "SABnzbd did not return queue ids"),
            )
    }

    private suspend fun uploadNzbgetV24(
        target: UsenetDispatchTarget,
        nzb: ByteArray,
        release: ReleaseCandidate,
        options: ReleaseSendOptions,
    ): List<String> {
        val password = target.credential ?: throw ReleaseDispatchException(
            ServiceFailure(FailureKind.AUTHENTICATION, "NZBGet needs configured credentials"),
        )
        // A non-string result becomes an empty string and fails the prefix check: "24.1" passes,
        // while "25.0" and "2.4" are refused as UNSUPPORTED before any upload.
        val version = rpc(target, password, "version", emptyList()).stringOrNull().orEmpty()
        if (!version.startsWith("24.")) {
            throw ReleaseDispatchException(
                ServiceFailure(FailureKind.UNSUPPORTED, "Direct NZBGet dispatch is reviewed for v24 only"),
            )
        }
        // append takes positional parameters, so the order matters; the name falls back to the
        // first 240 characters of the title, a null category is sent as an empty string and a null
        // priority as 0.
        val params = listOf(
            options.name ?: release.title.take(240),
            Base64.getEncoder().encodeToString(nzb),
            options.category.orEmpty(),
            options.priority ?: 0,
            options.top,
            options.paused,
            "",
            0,
            "score",
            emptyList<Any>(),
        )
        // Only a positive numeric id counts as accepted; 0, a negative number or a non-number
        // result is a SERVER failure.
        val id = rpc(target, password, "append", params).longOrNull()
        if (id == null || id <= 0) {
            throw ReleaseDispatchException(
                ServiceFailure(FailureKind.SERVER, "NZBGet did not accept the NZB"),
            )
        }
        return listOf(id.toString())
    }

    /**
     * Every call posts one JSON-RPC envelope to /jsonrpc with Basic authentication using the
     * target credential.
     */
    private suspend fun rpc(
        target: UsenetDispatchTarget,
        password: CredentialHandle,
        method: String,
        params: List<Any?>,
    ): JsonValue {
        val response = success(
            downloadTransport.execute(
                target.binding,
                DownloadTransportRequest(
                    method = HttpMethod.POST,
                    relativePath = "/jsonrpc",
                    headers = mapOf(
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                    ),
                    body = jsonRpc(method, params).toByteArray(Charsets.UTF_8),
                    auth = DownloadAuthentication.Basic(password),
                ),
            ),
            "NZBGet request failed",
        )
        val root = parseJson(response.body, "NZBGet returned malformed JSON").objectOrNull()
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.PARSE, "NZBGet returned malformed JSON"),
            )
        val error = root.fields["error"]
        // An error field holding JSON null counts as no error; any other value means the call was
        // rejected.
        if (error != null && error !is JsonValue.Null) {
            throw ReleaseDispatchException(
                ServiceFailure(FailureKind.SERVER, "NZBGet rejected the request"),
            )
        }
        // Only an absent result key fails here; a JSON null result is returned and left to the
        // caller's own checks.
        return root.fields["result"]
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.PARSE, "NZBGet returned no result"),
            )
    }

    /**
     * Only a document whose root element is nzb passes; the check reads the text and never
     * resolves a DTD or entity.
     */
    private fun validateNzb(bytes: ByteArray) {
        // The bytes are decoded as UTF-8 and a leading byte-order mark is dropped so it cannot
        // hide the first tag.
        val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        // The first tag not starting with ? or ! is taken as the root, so an XML declaration or
        // DOCTYPE is skipped; for "<?xml version=\"1.0\"?><nzb xmlns=\"...\">" the capture is
        // "nzb".
        val root = Regex("<(?![?!])([A-Za-z_][\\w.:-]*)").find(text)?.groupValues?.get(1)
        // A namespace prefix is dropped, so "ns:nzb" passes; a name without a colon is compared
        // whole, and the match is case-sensitive, so "NZB" fails.
        if (root?.substringAfter(':') != "nzb") {
            throw ReleaseDispatchException(ServiceFailure(FailureKind.PARSE, "The source did not return an NZB"))
        }
    }

    private fun multipartNzb(
        nzb: ByteArray,
        release: ReleaseCandidate,
        options: ReleaseSendOptions,
    ): Pair<String, ByteArray> {
        // A fresh random UUID per upload makes the boundary unique to this request body.
        val boundary = "nzb720-${UUID.randomUUID()}"
        // Category and priority parts are left out when unset, while nzbname is always sent,
        // falling back to the title cut to 240 characters.
        val fields = listOfNotNull(
            options.category?.let { "cat" to it },
            options.priority?.let { "priority" to it.toString() },
            "nzbname" to (options.name ?: release.title.take(240)),
        )
        // The random boundary cannot occur in a field or the NZB, so both are written unchanged.
        fun part(name: String, fileName: String? = null) = buildString {
            // Only the file part gets a filename and its own Content-Type; plain fields carry just
            // the name.
            append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"')
            if (fileName != null) append("; filename=\"").append(fileName).append("\"\r\nContent-Type: application/x-nzb")
            append("\r\n\r\n")
        }
        val body = ByteArrayOutputStream()
        fields.forEach { (name, value) ->
            body.write(part(name).toByteArray(Charsets.ISO_8859_1))
            body.write(value.toByteArray(Charsets.UTF_8))
            body.write("\r\n".toByteArray(Charsets.ISO_8859_1))
        }
        // The NZB goes in last as nzbfile, followed by the closing boundary with its trailing
        // "--".
        body.write(part("nzbfile", "upload.nzb").toByteArray(Charsets.ISO_8859_1))
        body.write(nzb)
        body.write("\r\n--$boundary--\r\n".toByteArray(Charsets.ISO_8859_1))
        // The first value is the full Content-Type header, so the boundary it declares matches the
        // one used in the body.
        return "multipart/form-data; boundary=$boundary" to body.toByteArray()
    }

    /**
     * Transport failures keep their own ServiceFailure; for HTTP statuses, 200 to 299 pass, 401
     * and 403 become AUTHENTICATION, and anything else, such as 500, becomes SERVER, keeping the
     * status code.
     */
    private fun success(result: DownloadTransportResult, message: String): DownloadTransportResult.Success = when {
        result is DownloadTransportResult.Failure -> throw ReleaseDispatchException(result.failure)
        (result as DownloadTransportResult.Success).statusCode in 200..299 -> result
        result.statusCode == 401 || result.statusCode == 403 -> throw ReleaseDispatchException(
            ServiceFailure(FailureKind.AUTHENTICATION, message, statusCode = result.statusCode),
        )
        else -> throw ReleaseDispatchException(ServiceFailure(FailureKind.SERVER, message, statusCode = result.statusCode))
    }

    /**
     * The body is decoded as UTF-8, and parser errors are turned into a PARSE failure with the
     * caller's message.
     */
    private fun parseJson(body: ByteArray, message: String): JsonValue = try {
        JsonParser(body.toString(Charsets.UTF_8)).parse()
    } catch (_: JsonParseException) {
        throw ReleaseDispatchException(ServiceFailure(FailureKind.PARSE, message))
    }

    /** SABnzbd sends nzo_ids as an array, though a single string is read too. */
    private fun JsonValue.Object.fieldStrings(name: String): List<String> =
        fields[name]?.arrayOrNull()?.values?.mapNotNull { it.stringOrNull() } ?: listOfNotNull(string(name))

    /**
     * The request id is fixed at 1 because each call is sent as its own request and is never
     * matched against other replies.
     */
    private fun jsonRpc(method: String, params: List<Any?>): String =
        JsonWriter.objectValue(mapOf("method" to method, "params" to params, "id" to 1))
}
