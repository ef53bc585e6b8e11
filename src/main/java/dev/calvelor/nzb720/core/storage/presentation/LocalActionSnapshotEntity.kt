package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The key includes the configuration generation, so the same action under a new generation is a
 * separate row rather than an overwrite. Both indices lead with service and generation so that
 * queries scoped to one generation can be served in requested_at order, with action_id breaking
 * ties between equal timestamps.
 */
@Entity(
    tableName = "local_action_snapshots",
    primaryKeys = ["action_id", "service_id", "service_configuration_generation"],
    indices = [
        Index(
            "service_id",
            "service_configuration_generation",
            "requested_at",
            "action_id",
        ),
        Index(
            "service_id",
            "service_configuration_generation",
            "item_kind",
            "item_id",
            "requested_at",
            "action_id",
        ),
    ],
)
/**
 * A data class holding a ByteArray compares and hashes the payload by reference, so two snapshots
 * with equal payload bytes are not equal unless they share the same array. itemKind and itemId are
 * nullable, so rows with no item still sort through the second index.
 */
data class LocalActionSnapshotEntity(
    @ColumnInfo(name = "action_id")
    val actionId: String,
    @ColumnInfo(name = "service_id")
    val serviceId: String,
    @ColumnInfo(name = "service_configuration_generation")
    val configurationGeneration: String,
    @ColumnInfo(name = "item_kind")
    val itemKind: String?,
    @ColumnInfo(name = "item_id")
    val itemId: String?,
    @ColumnInfo(name = "action_type")
    val actionType: String,
    @ColumnInfo(name = "requested_at")
    val requestedAt: Long,
    @ColumnInfo(name = "completed_at")
    val completedAt: Long?,
    @ColumnInfo(name = "outcome_code")
    val outcomeCode: String?,
    @ColumnInfo(name = "projection_version")
    val projectionVersion: Int,
    @ColumnInfo(name = "projection_payload", typeAffinity = ColumnInfo.BLOB)
    val projectionPayload: ByteArray,
)
