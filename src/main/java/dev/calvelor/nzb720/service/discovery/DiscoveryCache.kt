package dev.calvelor.nzb720.service.discovery

import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.SecretKey

const val ENVELOPE_BYTES = 8

/**
 * Each byte becomes two lowercase hex digits, so -1 gives "ff", matching DiscoveryCacheKey's
 * format.
 */
private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

/**
 * Derives discovery cache keys as an HMAC-SHA256 of the source and canonical request under a
 * device key, so the store never learns what was requested.
 */
class HmacDiscoveryCacheKeyDeriver(
    private val key: SecretKey,
) : DiscoveryCacheKeyDeriver {
    override fun derive(source: String, canonicalRequest: String): DiscoveryCacheKey {
        // A fresh Mac per call, so concurrent derive calls share no state.
        val mac = Mac.getInstance(MAC_ALGORITHM)
        mac.init(key)
        // Each field is length-prefixed so different field splits cannot yield the same input.
        listOf(KEY_DOMAIN, source, canonicalRequest).forEach { value ->
            val bytes = value.toByteArray(StandardCharsets.UTF_8)
            mac.update(bytes.size.toString().toByteArray(StandardCharsets.US_ASCII))
            mac.update(0)
            mac.update(bytes)
        }
        return DiscoveryCacheKey(source, mac.doFinal().toHex())
    }

    private companion object {
        /**
         * Mixed in first so these keys differ from other uses of an HMAC key.
         */
        const val KEY_DOMAIN = "nzb720-discovery-key-v1"
        const val MAC_ALGORITHM = "HmacSHA256"
    }
}
