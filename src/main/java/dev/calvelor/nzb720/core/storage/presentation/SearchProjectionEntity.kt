/*
 * Room table row storing one serialized, versioned result payload per source and stable result id,
 * with an expiry time.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The indexes serve lookups by service and configuration generation, and range scans on expiresAt.
 */
@Entity(
    tableName = "search_projection",
    primaryKeys = ["source", "stableResultId"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
        Index(value = ["expiresAt"]),
    ],
)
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
