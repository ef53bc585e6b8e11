/*
 * Room row for one timeline event, unique per service, configuration generation and event
 * identity. The indices serve listing a generation's events, ordering a service's events by
 * occurredAt, and finding events for one item by kind and id.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "timeline_snapshot",
    primaryKeys = ["serviceId", "configurationGeneration", "eventIdentity"],
    indices = [
        Index(value = ["serviceId", "configurationGeneration"]),
        Index(value = ["serviceId", "occurredAt"]),
        Index(value = ["serviceId", "itemKind", "itemId"]),
    ],
)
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
