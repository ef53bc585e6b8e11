/*
 * Holds a fetched discovery response body with its fetch time and turns it into bytes for a cache
 * store. encode writes the timestamp and then the body, and decode reverses that, returning null
 * instead of throwing for input it cannot rebuild.
 */
package dev.calvelor.nzb720.service.discovery

import java.nio.ByteBuffer
import java.time.Instant
import java.util.Arrays

internal data class CachedDiscoveryPayload(
    val fetchedAt: Instant,
    val body: String,
) {
    init {
        // The limit counts UTF-8 bytes, not chars, and equals the 2 MiB cap on response reads.
        require(body.toByteArray(Charsets.UTF_8).size <= 2097152) { "Discovery payload is too large" }
    }

    // Layout: 8-byte epoch-millis timestamp followed by the UTF-8 body.
    fun encode(): ByteArray {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(Long.SIZE_BYTES + bodyBytes.size)
            .putLong(fetchedAt.toEpochMilli())
            .put(bodyBytes)
            .array()
    }

    companion object {
        fun decode(bytes: ByteArray): CachedDiscoveryPayload? {
            // Fewer than 8 bytes cannot hold the timestamp, and the upper bound is the timestamp
            // plus the largest allowed body.
            if (bytes.size !in Long.SIZE_BYTES..(Long.SIZE_BYTES + 2097152)) {
                return null
            }
            val input = ByteBuffer.wrap(bytes)
            val timestamp = input.long
            val remaining = ByteArray(input.remaining())
            input.get(remaining)
            // Invalid UTF-8 decodes to U+FFFD, three bytes each, which can push the body past the
            // limit. The init check then throws and null is returned.
            return try {
                CachedDiscoveryPayload(
                    fetchedAt = Instant.ofEpochMilli(timestamp),
                    body = remaining.toString(Charsets.UTF_8),
                )
            } catch (_: RuntimeException) {
                null
            } finally {
                Arrays.fill(remaining, 0)
            }
        }
    }
}
