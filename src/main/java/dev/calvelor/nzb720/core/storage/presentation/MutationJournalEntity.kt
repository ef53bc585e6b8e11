/*
 * Room entity for the mutation_journal table, with one row per transactionId. State and
 * generations are stored as plain strings.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite index serves lookups by state within one service, and the updatedAt index serves
 * time-range scans.
 */
@Entity(
    tableName = "mutation_journal",
    primaryKeys = ["transactionId"],
    indices = [
        Index(value = ["serviceId", "state"]),
        Index(value = ["updatedAt"]),
    ],
)
/**
 * Only expectedSourceGeneration and redactedErrorCode may be null, so every other column needs a
 * value on insert.
 */
data class MutationJournalEntity(
    val transactionId: String,
    val operationType: String,
    val serviceId: String,
    val expectedSourceGeneration: String?,
    val intendedDestinationGeneration: String,
    val sourceFingerprint: String,
    val intendedVaultIds: String,
    val aadVersion: Int,
    val keyVersion: Int,
    val state: String,
    val redactedErrorCode: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
