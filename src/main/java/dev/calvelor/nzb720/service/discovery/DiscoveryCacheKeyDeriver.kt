/*
 * Maps a source and canonical request to a validated cache key.
 */
package dev.calvelor.nzb720.service.discovery

interface DiscoveryCacheKeyDeriver {
    fun derive(source: String, canonicalRequest: String): DiscoveryCacheKey
}
