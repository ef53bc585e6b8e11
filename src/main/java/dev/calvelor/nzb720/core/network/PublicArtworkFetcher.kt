package dev.calvelor.nzb720.core.network

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Closing the socket unblocks a thread stuck in a blocking read when the job is cancelled;
 * invokeImmediately covers a job already cancelling.
 */
@OptIn(InternalCoroutinesApi::class)
private fun Job?.closeSocketOnCancellation(socket: () -> Socket?): DisposableHandle? =
    this?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) {
            runCatching { socket()?.close() }
        }
    }

/**
 * Returns one CRLF-terminated line without the CRLF, allowing only tab and printable ASCII; a bare
 * CR stays in the line and a stream ending early throws.
 */
private fun InputStream.readAsciiLine(limit: Int): String {
    val output = ByteArrayOutputStream()
    var previous = -1
    // The bound counts the pending CR, so a line with limit 2 may hold at most the CR after two
    // bytes.
    while (output.size() <= limit) {
        val value = read()
        if (value < 0) throw EOFException("Truncated HTTP response")
        if (previous == '\r'.code && value == '\n'.code) return String(output.toByteArray().dropLast(1).toByteArray(), StandardCharsets.US_ASCII)
        require(value == '\t'.code || value in 0x20..0x7E || value == '\r'.code)
        output.write(value)
        previous = value
    }
    throw IllegalStateException("HTTP response line exceeded its bound")
}

/**
 * A null length reads until end of stream; either way the body may not exceed 4 MiB, and a
 * declared length must arrive in full.
 */
private fun readBounded(input: InputStream, declaredLength: Int?): ByteArray {
    require(declaredLength == null || declaredLength in 1..4_194_304)
    val output = ByteArrayOutputStream(declaredLength ?: 32_768)
    val buffer = ByteArray(8192)
    var remaining = declaredLength
    // Reads never ask for more than the remaining declared bytes, so bytes past the body are left
    // unread.
    while (remaining == null || remaining > 0) {
        val requested = remaining?.let { minOf(it, buffer.size) } ?: buffer.size
        val count = input.read(buffer, 0, requested)
        if (count < 0) break
        output.write(buffer, 0, count)
        require(output.size() <= 4_194_304)
        if (remaining != null) remaining -= count
    }
    require(remaining == null || remaining == 0)
    return output.toByteArray()
}

/**
 * Decodes a chunked body up to 4 MiB in total; chunk extensions after ';' are ignored.
 */
private fun readChunked(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream(32_768)
    while (true) {
        val sizeLine = input.readAsciiLine(128).substringBefore(';')
        val size = sizeLine.toLong(16)
        // Checking the running total before reading stops a series of small chunks from passing
        // the 4 MiB cap.
        require(size in 0..4_194_304 && output.size() + size <= 4_194_304)
        if (size == 0L) break
        val buffer = ByteArray(8192)
        var remaining = size.toInt()
        while (remaining > 0) {
            val count = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (count < 0) throw EOFException("Truncated chunked artwork")
            output.write(buffer, 0, count); remaining -= count
        }
        require(input.read() == '\r'.code && input.read() == '\n'.code)
    }
    // Only an empty trailer section is accepted after the zero-size chunk.
    require(input.readAsciiLine(2).isEmpty())
    return output.toByteArray()
}
