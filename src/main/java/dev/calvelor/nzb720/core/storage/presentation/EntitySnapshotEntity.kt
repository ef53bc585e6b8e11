package dev.calvelor.nzb720.core.storage.presentation

/**
 * Snapshot of one entity with its coarse state and encoded projection.
 */
data class EntitySnapshotEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val entityKind: String,
    val remoteId: String,
    val parentId: String?,
    val sortTime: Long?,
    val coarseState: String,
    val projectionVersion: Int,
    val projectionPayload: ByteArray,
    val updatedAt: Long,
)
