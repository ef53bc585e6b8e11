/*
 * Validates a cache key on construction: a short lowercase source name plus a 64-character
 * lowercase hex HMAC.
 */
package dev.calvelor.nzb720.service.discovery

data class DiscoveryCacheKey(
    val source: String,
    val hmacHex: String,
) {
    init {
        require(source.matches(Regex("[a-z0-9-]{1,64}"))) { "Discovery cache source is invalid" }
        require(hmacHex.matches(Regex("[0-9a-f]{64}"))) { "Discovery cache key must be a SHA-256 HMAC" }
    }
}
