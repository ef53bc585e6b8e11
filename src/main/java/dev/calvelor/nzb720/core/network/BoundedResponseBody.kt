/*
 * Reads a stream fully into memory through an 8 KiB buffer, throwing
 * BoundedResponseTooLargeException once more than limit bytes arrive, and checking for coroutine
 * cancellation before and after each blocking read.
 */
package dev.calvelor.nzb720.core.network

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun InputStream.readBoundedResponse(limit: Int): ByteArray {
    require(limit > 0) { "Response limit must be positive" }
    val output = ByteArrayOutputStream(minOf(limit, 8 * 1_024))
    val buffer = ByteArray(8 * 1_024)
    var total = 0
    while (true) {
        coroutineContext.ensureActive()
        var count = read(buffer)
        coroutineContext.ensureActive()
        if (count < 0) break
        // A zero-count bulk read falls back to a single-byte read so the loop still advances;
        // exactly limit bytes is accepted.
        if (count == 0) {
            val value = read()
            if (value < 0) break
            count = 1
            if (total + count > limit) throw BoundedResponseTooLargeException()
            output.write(value)
            total += count
        } else {
            total += count
            if (total > limit) throw BoundedResponseTooLargeException()
            output.write(buffer, 0, count)
        }
    }
    return output.toByteArray()
}
