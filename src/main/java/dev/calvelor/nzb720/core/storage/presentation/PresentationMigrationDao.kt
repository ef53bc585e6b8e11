package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
internal interface PresentationMigrationDao {
    @Query("SELECT * FROM presentation_migration_journal ORDER BY serviceId ASC")
    fun observeMigrations(): Flow<List<MigrationJournalEntity>>

    @Query("SELECT * FROM presentation_migration_journal ORDER BY serviceId ASC")
    suspend fun migrationsSnapshot(): List<MigrationJournalEntity>

    /**
     * True when the service has a migration row in a state other than RESIDUE, PURGED or REJECTED,
     * or a deletion tombstone covering this revision. A tombstone with no maximumSourceRevision
     * covers every revision; otherwise it covers revisions up to and including its maximum.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM presentation_migration_journal WHERE serviceId = :serviceId AND state NOT IN ('RESIDUE','PURGED','REJECTED') ORDER BY migrationEpoch DESC LIMIT 1) OR EXISTS(SELECT 1 FROM presentation_deletion_tombstone WHERE serviceId = :serviceId AND (:sourceRevision IS NULL OR maximumSourceRevision IS NULL OR maximumSourceRevision >= :sourceRevision))")
    suspend fun isTombstoned(serviceId: String, sourceRevision: Long): Boolean

    /**
     * Newest migration by epoch, or null when the service has none.
     */
    @Query("SELECT * FROM presentation_migration_journal WHERE serviceId = :serviceId ORDER BY migrationEpoch DESC LIMIT 1")
    suspend fun latestMigration(serviceId: String): MigrationJournalEntity?

    @Query("SELECT * FROM presentation_mutation_journal WHERE state NOT IN ('CONFIRMED','LOCALLY_SETTLED','FAILED_TERMINAL','UNKNOWN_REQUIRES_REFRESH') ORDER BY createdAt ASC LIMIT :limit")
    suspend fun incompleteMutations(limit: Int): List<MutationJournalEntity>

    /**
     * Oldest first, rows neither completed nor purged, at most limit rows.
     */
    @Query("SELECT * FROM presentation_compatibility_outbox WHERE completed = 0 AND purged = 0 ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pendingOutbox(limit: Int): List<CompatibilityOutboxEntity>

    @Query("SELECT * FROM presentation_mutation_journal WHERE transactionId = :transactionId LIMIT 1")
    suspend fun mutation(transactionId: String): MutationJournalEntity?

    @Upsert suspend fun upsertMigration(value: MigrationJournalEntity)
    /**
     * Keyed upserts, so replaying the same entry overwrites rather than duplicates.
     */
    @Upsert suspend fun upsertMutation(value: MutationJournalEntity)
    @Upsert suspend fun upsertTombstone(value: DeletionTombstoneEntity)
    @Upsert suspend fun upsertOutbox(value: CompatibilityOutboxEntity)
}
