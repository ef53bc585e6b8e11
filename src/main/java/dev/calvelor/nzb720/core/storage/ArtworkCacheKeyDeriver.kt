/*
 * Derives an artwork cache key as an HMAC-SHA256 over a fixed domain label, the service id, a
 * generation and two optional location strings, keyed with the injected secret. Each call creates
 * and initializes its own Mac, so calls share no Mac state.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ServiceId
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.SecretKey

public class ArtworkCacheKeyDeriver(
    private val key: SecretKey,
) {
    public fun derive(
        serviceId: ServiceId,
        generation: String,
        authenticatedPath: String?,
        publicFallbackUrl: String?,
    ): ByteArray {
        // A blank generation throws IllegalArgumentException; a null path is hashed as an empty
        // string, so null and empty give the same key.
        require(generation.isNotBlank())
        val mac = Mac.getInstance(MAC_ALGORITHM)
        mac.init(key)
        // Each field is length-prefixed so different field splits cannot yield the same input.
        listOf(
            KEY_DOMAIN,
            serviceId.value,
            generation,
            authenticatedPath.orEmpty(),
            publicFallbackUrl.orEmpty(),
        ).forEach { value ->
            val bytes = value.toByteArray(StandardCharsets.UTF_8)
            // Each field is written as its UTF-8 byte count in ASCII decimal, then a zero byte,
            // then the bytes; for example "abc" feeds "3", 0, "abc".
            mac.update(bytes.size.toString().toByteArray(StandardCharsets.US_ASCII))
            mac.update(0)
            mac.update(bytes)
        }
        // Returns the 32-byte digest.
        return mac.doFinal()
    }

    private companion object {
        const val KEY_DOMAIN = "nzb720-artwork-key-v1"
        const val MAC_ALGORITHM = "HmacSHA256"
    }
}
