/*
 * Lists cache keys to delete with the byte counts reclaimed and retained.
 */
package dev.calvelor.nzb720.core.storage

public data class EncryptedCacheEvictionPlan(
    public val keysToDelete: Set<String>,
    public val reclaimedBytes: Long,
    public val retainedBytes: Long,
)
