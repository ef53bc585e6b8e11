/*
 * Pairs cached artwork bytes with an expiry instant that may be null.
 */
package dev.calvelor.nzb720.core.storage

import java.time.Instant

public data class ArtworkCacheEntry(
    public val bytes: ByteArray,
    public val expiresAt: Instant?,
)
