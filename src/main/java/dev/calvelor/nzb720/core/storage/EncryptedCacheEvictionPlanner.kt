/*
 * Builds a purge plan without touching any record: entries past their own expiry, or retained
 * before now minus maxAge, are removed, then the oldest survivors until the byte total fits
 * maxBytes.
 */
package dev.calvelor.nzb720.core.storage

import java.time.Duration
import java.time.Instant

/** Produces a deterministic purge plan without deleting files or mutating records. */
object EncryptedCacheEvictionPlanner {
    fun plan(
        records: Collection<EncryptedCacheRecord>,
        now: Instant,
        maxAge: Duration,
        maxBytes: Long,
    ): EncryptedCacheEvictionPlan {
        require(!maxAge.isZero && !maxAge.isNegative) { "Cache age must be positive" }
        require(maxBytes >= 0) { "Cache byte limit cannot be negative" }
        // Keys must be unique because removals are reported as a set of keys.
        require(records.map { it.key }.distinct().size == records.size) {
            "Cache record keys must be unique"
        }

        val expiredBefore = now.minus(maxAge)
        // Ordering by retainedAt, then by key, makes the plan the same whatever the input order.
        val ordered = records.sortedWith(compareBy({ it.retainedAt }, { it.key }))
        val expired = ordered.filter { record ->
            record.expiresAt?.let { !it.isAfter(now) } == true ||
                record.retainedAt.isBefore(expiredBefore)
        }
        val remaining = ordered.filterNot { expired.contains(it) }
        var retainedBytes = remaining.fold(0L) { total, record ->
            total.saturatingAdd(record.encryptedBytes)
        }

        // Oldest surviving records go first until the byte limit is met.
        val quotaRemovals = remaining.filter {
            // Example: 100 retained bytes, a limit of 60, and survivors of 30 bytes each: two are
            // removed, leaving 40, and the rest are kept.
            if (retainedBytes <= maxBytes) false else {
                retainedBytes = (retainedBytes - it.encryptedBytes).coerceAtLeast(0)
                true
            }
        }
        val removeKeys = (expired + quotaRemovals).map { it.key }.toSet()
        return EncryptedCacheEvictionPlan(
            removeKeys,
            records.filter { it.key in removeKeys }.fold(0L) { total, record ->
                total.saturatingAdd(record.encryptedBytes)
            },
            retainedBytes,
        )
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping on overflow.
     */
    private fun Long.saturatingAdd(value: Long): Long =
        if (Long.MAX_VALUE - this >= value) this + value else Long.MAX_VALUE
}
