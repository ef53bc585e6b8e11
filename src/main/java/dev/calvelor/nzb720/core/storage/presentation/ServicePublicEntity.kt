/*
 * Room row for one configured service in presentation storage, with one row per serviceId. The
 * indices serve lookups by kind together with the enabled flag, and lookups by configuration
 * generation.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "service_public",
    primaryKeys = ["serviceId"],
    indices = [
        Index(value = ["kind", "enabled"]),
        Index(value = ["configurationGeneration"]),
    ],
)
data class ServicePublicEntity(
    val serviceId: String, val kind: String, val displayLabel: String,
    val enabled: Boolean, val statusCode: String, val configurationGeneration: String,
    val pollingEnrolled: Boolean, val lastProbeAt: Long?, val lastSyncAt: Long?,
    val sourceFingerprint: String,
)
