/*
 * Packs a cached Trakt response into bytes and reads it back: an 8-byte epoch-millisecond
 * timestamp, a 4-byte status code, then the UTF-8 body. decode reads fields in the same order
 * encode writes them and returns null on a bad size or an unrepresentable timestamp.
 */
package dev.calvelor.nzb720.service.discovery

import java.nio.ByteBuffer
import java.time.Instant

internal data class TraktCachedPayload(
    val fetchedAt: Instant,
    val statusCode: Int,
    val body: String,
) {
    fun encode(): ByteArray {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        // Body is capped at 2 MiB.
        require(bodyBytes.size <= 2_097_152) { "Trakt cache response is too large" }
        // Example: a 100-byte body gives an array of 8 + 4 + 100 = 112 bytes.
        return ByteBuffer.allocate(Long.SIZE_BYTES + Int.SIZE_BYTES + bodyBytes.size)
            .putLong(fetchedAt.toEpochMilli())
            .putInt(statusCode)
            .put(bodyBytes)
            .array()
    }

    companion object {
        fun decode(bytes: ByteArray): TraktCachedPayload? {
            // 12-byte header (timestamp + status) plus at most 2 MiB of body.
            if (bytes.size !in 12..2_097_164) return null
            val input = ByteBuffer.wrap(bytes)
            val timestamp = input.long
            val status = input.int
            // Everything after the 12-byte header is treated as the body.
            val body = ByteArray(input.remaining())
            input.get(body)
            return try {
                TraktCachedPayload(
                    fetchedAt = Instant.ofEpochMilli(timestamp),
                    statusCode = status,
                    body = String(body, Charsets.UTF_8),
                )
            } catch (e: RuntimeException) {
                null
            } finally {
                // Runs on both paths, zeroing the temporary byte copy.
                body.fill(0)
            }
        }
    }
}
