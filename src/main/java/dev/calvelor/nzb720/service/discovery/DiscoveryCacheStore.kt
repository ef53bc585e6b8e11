/*
 * Stores encoded payload bytes under derived keys with an expiry. read also receives the current
 * time.
 */
package dev.calvelor.nzb720.service.discovery

import java.time.Instant

interface DiscoveryCacheStore {
    suspend fun read(key: DiscoveryCacheKey, now: Instant): DiscoveryCacheRecord?
    suspend fun write(key: DiscoveryCacheKey, bytes: ByteArray, expiresAt: Instant)
}
