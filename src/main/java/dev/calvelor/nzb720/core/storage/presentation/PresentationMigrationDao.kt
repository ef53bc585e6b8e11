package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
internal interface PresentationMigrationDao {
    @Query("SELECT * FROM migration_journal ORDER BY attemptedAt, serviceId")
    fun observeMigrations(): Flow<List<MigrationJournalEntity>>

    @Query("SELECT * FROM migration_journal ORDER BY serviceId")
    suspend fun migrationsSnapshot(): List<MigrationJournalEntity>

    /**
     * True when the service has a deletion tombstone whose operationSequence is at or above this
     * revision.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM deletion_tombstone WHERE serviceId = :serviceId AND operationSequence >= :sourceRevision)")
    suspend fun isTombstoned(serviceId: String, sourceRevision: Long): Boolean

    /**
     * Newest migration by attemptedAt, or null when the service has none.
     */
    @Query("SELECT * FROM migration_journal WHERE serviceId = :serviceId ORDER BY attemptedAt DESC LIMIT 1")
    suspend fun latestMigration(serviceId: String): MigrationJournalEntity?

    @Query("SELECT * FROM mutation_journal WHERE state NOT IN ('COMPLETE', 'ROLLED_BACK') ORDER BY createdAt LIMIT :limit")
    suspend fun incompleteMutations(limit: Int): List<MutationJournalEntity>

    /**
     * Oldest first, rows whose state is not COMPLETE, at most limit rows.
     */
    @Query("SELECT * FROM compatibility_outbox WHERE state != 'COMPLETE' ORDER BY createdAt LIMIT :limit")
    suspend fun pendingOutbox(limit: Int): List<CompatibilityOutboxEntity>

    @Query("SELECT * FROM mutation_journal WHERE transactionId = :transactionId LIMIT 1")
    suspend fun mutation(transactionId: String): MutationJournalEntity?

    @Upsert suspend fun upsertMigration(value: MigrationJournalEntity)
    /**
     * Keyed upserts, so replaying the same entry overwrites rather than duplicates.
     */
    @Upsert suspend fun upsertMutation(value: MutationJournalEntity)
    @Upsert suspend fun upsertTombstone(value: DeletionTombstoneEntity)
    @Upsert suspend fun upsertOutbox(value: CompatibilityOutboxEntity)
}
