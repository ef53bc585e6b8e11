/*
 * Room table of probed capability results with availability, optional explanation code and probe
 * time.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key keeps one row per key within each service and generation; the index serves
 * lookups by service and generation alone.
 */
@Entity(
    tableName = "capability_snapshot",
    primaryKeys = ["serviceId", "configurationGeneration", "key"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
    ],
)
data class CapabilitySnapshotEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val key: String,
    val available: Boolean,
    val publicExplanationCode: String?,
    val probedAt: Long,
)
