package dev.calvelor.nzb720.core.storage.presentation

/**
 * ByteArray payload means generated equals and hashCode compare this field by reference, not by
 * content.
 */
data class SearchProjectionEntity(
    val source: String,
    val stableResultId: String,
    val serviceId: String?,
    val configurationGeneration: String?,
    val resultKind: String,
    val projectionVersion: Int,
    val projectionPayload: ByteArray,
    val expiresAt: Long
)
