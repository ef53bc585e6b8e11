/*
 * Fetches artwork over HTTPS on port 443 using a raw socket and a small HTTP/1.1 client. fetch
 * vets the URL, resolves and vets the host's addresses, then tries fetchFrom on each address
 * inside one overall timeout. fetchFrom connects to the address, wraps the socket in TLS under the
 * host name, sends one GET, then reads the status line, the headers and a length-delimited,
 * chunked or read-to-close body. The helper functions at the end cap every line and body size; any
 * failure they raise makes that address yield null.
 */
package dev.calvelor.nzb720.core.network

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches public fallback artwork over HTTPS from the approved artwork hosts. It resolves the host
 * itself and connects only to public addresses, so a DNS answer cannot steer the request into the
 * local network; redirects are not followed and only supported image bytes are returned.
 */
internal class PublicArtworkFetcher(
    private val resolver: ArtworkHostResolver = ArtworkHostResolver(InetAddress::getAllByName),
    private val timeouts: PublicArtworkTimeouts = PublicArtworkTimeouts(),
    private val sockets: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
) {
    /** Returns null for a refused URL, an unreachable host or anything that is not artwork. */
    suspend fun fetch(url: String): ByteArray? {
        val safeUrl = ArtworkAddressPolicy.publicFallbackUrl(url) ?: return null
        val uri = URI(safeUrl)
        val host = uri.host
        val target = uri.rawPath + uri.rawQuery?.let { "?$it" }.orEmpty()
        // When the total limit passes, this returns null, and the cancellation reaches fetchFrom,
        // where the registered handler closes the socket that is blocked in I/O.
        return withTimeoutOrNull(timeouts.totalMillis.toLong()) {
            withContext(Dispatchers.IO) {
                val addresses = runCatching {
                    // Any exception from resolving the host or from the address check turns the
                    // whole fetch into null.
                    ArtworkAddressPolicy.requirePublicAddresses(resolver.resolve(host))
                }.getOrNull() ?: return@withContext null
                // Each address is tried in turn; the first that yields artwork wins.
                addresses.firstNotNullOfOrNull { address ->
                    // A timed-out fetch stops here instead of dialling the next address.
                    ensureActive()
                    // Errors thrown for one address, such as an oversized header or a truncated
                    // body, only skip that address.
                    runCatching { fetchFrom(address, host, target) }.getOrNull()
                }
            }
        }
    }

    private suspend fun fetchFrom(address: InetAddress, host: String, target: String): ByteArray? {
        var socket: Socket? = null
        // The lambda reads the variable at cancel time, so whichever socket is current, plain or
        // TLS, gets closed.
        val cancellation = coroutineContext[Job].closeSocketOnCancellation { socket }
        try {
            val plain = Socket().also { socket = it }
            // Connecting to the address rather than the name means no second DNS lookup happens.
            plain.connect(InetSocketAddress(address, 443), timeouts.connectMillis)
            // This limit bounds each blocking read, not the whole response; the total is bounded
            // in fetch.
            plain.soTimeout = timeouts.readMillis
            // The TLS layer is given the host name, so SNI and certificate checks use the name
            // while the connection stays on the vetted address.
            val tls = (sockets.createSocket(plain, host, 443, true) as SSLSocket).also { socket = it }
            tls.sslParameters = tls.sslParameters.apply {
                // With HTTPS identification, the handshake checks the certificate against the host
                // name.
                endpointIdentificationAlgorithm = "HTTPS"
                serverNames = listOf(SNIHostName(host))
            }
            tls.startHandshake()
            tls.outputStream.apply {
                // Identity encoding and Connection: close let the body end at Content-Length, the
                // last chunk or end of stream.
                write(
                    (
                        "GET $target HTTP/1.1\r\nHost: $host\r\nAccept: image/webp,image/png,image/jpeg\r\n" +
                            "Accept-Encoding: identity\r\nConnection: close\r\n\r\n"
                        ).toByteArray(StandardCharsets.US_ASCII),
                )
                flush()
            }
            // Buffering matters because readAsciiLine pulls one byte per read call.
            val input = BufferedInputStream(tls.inputStream)
            val status = STATUS_LINE.matchEntire(input.readAsciiLine(256))?.groupValues?.get(1)?.toInt()
            // A non-2xx status, including any redirect, ends this address with null.
            if (status == null || status !in 200..299) return null
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = input.readAsciiLine(8192)
                if (line.isEmpty()) break
                require(headers.size < MAX_HEADERS) { "Too many response headers" }
                // Names are lowercased for lookup, a repeated name keeps only its last value, and
                // a line without a colon becomes a name with an empty value.
                headers[line.substringBefore(':').trim().lowercase(Locale.ROOT)] = line.substringAfter(':', "").trim()
            }
            if (!supportedArtworkContentType(headers["content-type"])) return null
            val body = if (headers["transfer-encoding"]?.lowercase(Locale.ROOT) == "chunked") {
                readChunked(input)
            } else {
                // A non-numeric Content-Length gives null; a missing one reads until the server
                // closes.
                readBounded(input, headers["content-length"]?.let { it.toIntOrNull() ?: return null })
            }
            return body.takeIf(::supportedArtworkBytes)
        } finally {
            // The handler is disposed before closing, so no cancellation callback outlives this
            // call.
            cancellation?.dispose()
            runCatching { socket?.close() }
        }
    }

    private companion object {
        const val MAX_HEADERS = 64
        /**
         * Matches HTTP/1.0 or HTTP/1.1, a three-digit code and an optional reason, e.g. "HTTP/1.1
         * 200 OK" gives 200.
         */
        val STATUS_LINE = Regex("HTTP/1\\.[01] (\\d{3})(?: .*)?")
    }
}

/**
 * onCancelling fires as soon as the job starts cancelling, and invokeImmediately runs the handler
 * at once if it already is; without a Job nothing is registered.
 */
@OptIn(InternalCoroutinesApi::class)
private fun Job?.closeSocketOnCancellation(socket: () -> Socket?): DisposableHandle? =
    this?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) {
            runCatching { socket()?.close() }
        }
    }

/**
 * Returns the line without its CRLF; content may be at most limit minus one bytes, e.g. limit 2
 * accepts "a" but rejects "ab".
 */
private fun InputStream.readAsciiLine(limit: Int): String {
    val output = ByteArrayOutputStream()
    var previous = -1
    while (output.size() <= limit) {
        val value = read()
        if (value < 0) throw EOFException("Truncated HTTP response")
        if (previous == '\r'.code && value == '\n'.code) return String(output.toByteArray().dropLast(1).toByteArray(), StandardCharsets.US_ASCII)
        // Only tab, printable ASCII and CR are allowed; any other byte fails the require.
        require(value == '\t'.code || value in 0x20..0x7E || value == '\r'.code)
        output.write(value)
        previous = value
    }
    throw IllegalStateException("HTTP response line exceeded its bound")
}

private fun readBounded(input: InputStream, declaredLength: Int?): ByteArray {
    // A declared length must be 1 to 4 MiB, so Content-Length 0 is rejected.
    require(declaredLength == null || declaredLength in 1..4_194_304)
    val output = ByteArrayOutputStream(declaredLength ?: 32_768)
    val buffer = ByteArray(8192)
    var remaining = declaredLength
    while (remaining == null || remaining > 0) {
        // E.g. a declared 10000 bytes is read as 8192 and then 1808.
        val requested = remaining?.let { minOf(it, buffer.size) } ?: buffer.size
        val count = input.read(buffer, 0, requested)
        if (count < 0) break
        output.write(buffer, 0, count)
        require(output.size() <= 4_194_304)
        if (remaining != null) remaining -= count
    }
    // A stream that ends before the declared length fails here.
    require(remaining == null || remaining == 0)
    return output.toByteArray()
}

private fun readChunked(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream(32_768)
    while (true) {
        // Chunk extensions after ';' are dropped before the hex size is parsed, e.g. "1a;x=y"
        // gives 26.
        val sizeLine = input.readAsciiLine(128).substringBefore(';')
        val size = sizeLine.toLong(16)
        // The check covers the total as well as each chunk, so the body stays within 4 MiB.
        require(size in 0..4_194_304 && output.size() + size <= 4_194_304)
        if (size == 0L) break
        val buffer = ByteArray(8192)
        var remaining = size.toInt()
        while (remaining > 0) {
            val count = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (count < 0) throw EOFException("Truncated chunked artwork")
            output.write(buffer, 0, count); remaining -= count
        }
        // Each chunk's data must be followed by CRLF.
        require(input.read() == '\r'.code && input.read() == '\n'.code)
    }
    // After the zero-size chunk only an empty line is accepted, so trailer headers fail.
    require(input.readAsciiLine(2).isEmpty())
    return output.toByteArray()
}
