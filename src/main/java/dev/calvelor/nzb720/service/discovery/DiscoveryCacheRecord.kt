/*
 * Pairs encoded payload bytes with the instant a store may discard them.
 */
package dev.calvelor.nzb720.service.discovery

import java.time.Instant

data class DiscoveryCacheRecord(
    val bytes: ByteArray,
    val expiresAt: Instant,
)
