package dev.calvelor.nzb720.core.storage.presentation

/**
 * Outbox record for one facet at a source revision; completedAt stays null until the entry is
 * completed.
 */
data class CompatibilityOutboxEntity(
    val outboxId: String,
    val serviceId: String,
    val configurationGeneration: String,
    val facet: String,
    val sourceRevision: Long,
    val state: String,
    val createdAt: Long,
    val completedAt: Long?,
)
