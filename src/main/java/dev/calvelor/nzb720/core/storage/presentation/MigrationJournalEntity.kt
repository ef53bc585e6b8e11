/*
 * Room entity for the migration_journal table. Its primary key is serviceId alone, so each service
 * holds at most one row.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * These indexes let SQLite find rows by serviceId and phase, or by leaseExpiresAt, without
 * scanning the table.
 */
@Entity(
    tableName = "migration_journal",
    primaryKeys = ["serviceId"],
    indices = [
        Index(value = ["serviceId", "phase"]),
        Index(value = ["leaseExpiresAt"]),
    ],
)
data class MigrationJournalEntity(
    val serviceId: String,
    val phase: String,
    val sourceFingerprint: String,
    val expectedDestinationGeneration: String,
    val cursor: String?,
    val sourceRevision: Long?,
    val migratedRowCount: Long,
    val leaseOwner: String?,
    val leaseExpiresAt: Long?,
    val attemptedAt: Long,
    val redactedErrorCode: String?,
)
