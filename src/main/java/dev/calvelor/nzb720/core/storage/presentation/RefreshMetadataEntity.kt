/*
 * Room row that stores refresh bookkeeping for one facet of a service at one configuration
 * generation: success and attempt times, failure count, retry time and freshness code.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite primary key allows one row per service, generation and facet, and the unique index
 * repeats that rule.
 */
@Entity(
    tableName = "refresh_metadata",
    primaryKeys = ["serviceId", "configurationGeneration", "facet"],
    indices = [Index(value = ["serviceId", "configurationGeneration", "facet"], unique = true)],
)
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
