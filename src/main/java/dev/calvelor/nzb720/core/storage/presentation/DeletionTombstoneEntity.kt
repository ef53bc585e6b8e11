package dev.calvelor.nzb720.core.storage.presentation

/**
 * Tombstone recording a deletion for a service.
 */
data class DeletionTombstoneEntity(
    val tombstoneId: String,
    val serviceId: String,
    val operationType: String,
    val facet: String?,
    val operationSequence: Long,
    val sourceFingerprint: String,
    val createdAt: Long,
)
