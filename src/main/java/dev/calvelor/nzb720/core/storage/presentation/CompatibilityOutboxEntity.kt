/*
 * Room table of outbox entries linking a service, configuration generation and facet to a source
 * revision, with a text state and timestamps.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The state and createdAt index lets entries in one state be read in creation order.
 */
@Entity(
    tableName = "compatibility_outbox",
    primaryKeys = ["outboxId"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration", "facet"]),
        Index(value = ["state", "createdAt"]),
    ],
)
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
