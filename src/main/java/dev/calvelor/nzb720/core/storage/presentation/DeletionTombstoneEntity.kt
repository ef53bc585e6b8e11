/*
 * Room row recording one deletion for a service.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * Tombstone recording a deletion for a service.
 */
@Entity(
    tableName = "deletion_tombstone",
    primaryKeys = ["tombstoneId"],
    indices = [
        Index(value = ["serviceId", "operationSequence"], unique = true),
    ],
)
/**
 * The unique index permits one tombstone per serviceId and operationSequence pair, so a repeated
 * sequence for the same service conflicts on insert.
 */
data class DeletionTombstoneEntity(
    val tombstoneId: String,
    val serviceId: String,
    val operationType: String,
    val facet: String?,
    val operationSequence: Long,
    val sourceFingerprint: String,
    val createdAt: Long,
)
