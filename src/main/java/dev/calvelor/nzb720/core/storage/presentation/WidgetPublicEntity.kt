package dev.calvelor.nzb720.core.storage.presentation

/**
 * The projection payload is a ByteArray, so generated equals compares it by reference, not
 * content.
 */
data class WidgetPublicEntity(
    val widgetId: Int,
    val serviceId: String?,
    val configurationGeneration: String?,
    val presentationKind: String,
    val projectionVersion: Int,
    val projectionPayload: ByteArray,
    val updatedAt: Long,
)
