package dev.calvelor.nzb720.core.storage.presentation

/**
 * Equality includes seenAt, so one event seen twice gives unequal records.
 */
data class NotificationPublicEntity(
    val serviceId: String,
    val eventIdentity: String,
    val seenAt: Long,
)
