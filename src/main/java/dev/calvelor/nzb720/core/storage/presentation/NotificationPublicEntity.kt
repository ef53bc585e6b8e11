/*
 * Room table keyed by serviceId and eventIdentity together, so each event identity appears at most
 * once per service.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity

@Entity(
    tableName = "notification_public",
    primaryKeys = ["serviceId", "eventIdentity"],
)
data class NotificationPublicEntity(
    val serviceId: String,
    val eventIdentity: String,
    val seenAt: Long,
)
