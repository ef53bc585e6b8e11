package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per action id. Both indices lead with the service, so one service's actions can be
 * scoped to a generation or read in requestedAt order.
 */
@Entity(
    tableName = "local_action_snapshot",
    primaryKeys = ["actionId"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
        Index(value = ["serviceId", "requestedAt"]),
    ],
)
/**
 * A data class holding a ByteArray compares and hashes the payload by reference, so two snapshots
 * with equal payload bytes are not equal unless they share the same array. itemKind and itemId are
 * nullable, for actions that touch no single item.
 */
data class LocalActionSnapshotEntity(
    val actionId: String,
    val serviceId: String,
    val configurationGeneration: String,
    val itemKind: String?,
    val itemId: String?,
    val actionType: String,
    val requestedAt: Long,
    val completedAt: Long?,
    val outcomeCode: String?,
    val projectionVersion: Int,
    val projectionPayload: ByteArray,
)
