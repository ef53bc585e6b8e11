package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity

/**
 * One row per service, generation and facet; a new generation therefore starts with no refresh
 * history.
 */
@Entity(tableName = "refresh_metadata", primaryKeys = ["serviceId", "configurationGeneration", "facet"])
data class RefreshMetadataEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val facet: String,
    val lastSuccessAt: Long?,
    val lastAttemptAt: Long?,
    val failureCount: Int,
    val retryAfter: Long?,
    val freshnessCode: String,
)
