package dev.calvelor.nzb720.core.storage.presentation

/**
 * The payload array is compared by reference in the generated equals and hashCode, not by content.
 */
data class TimelineSnapshotEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val eventIdentity: String,
    val itemKind: String,
    val itemId: String,
    val parentId: String?,
    val occurredAt: Long,
    val eventType: String,
    val provenance: String,
    val projectionVersion: Int,
    val projectionPayload: ByteArray,
)
