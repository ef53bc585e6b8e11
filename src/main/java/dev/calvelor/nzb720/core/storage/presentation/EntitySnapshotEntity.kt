/*
 * Room row caching one remote entity of a service per configuration generation, with a coarse
 * state and a versioned binary projection.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * Snapshot of one entity with its coarse state and encoded projection.
 */
@Entity(
    tableName = "entity_snapshot",
    primaryKeys = ["serviceId", "configurationGeneration", "entityKind", "remoteId"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
        Index(value = ["serviceId", "entityKind", "parentId"]),
        Index(value = ["serviceId", "entityKind", "sortTime"]),
    ],
)
/**
 * Data-class equality compares projectionPayload by array reference, so two instances holding
 * equal bytes in distinct arrays are unequal.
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
