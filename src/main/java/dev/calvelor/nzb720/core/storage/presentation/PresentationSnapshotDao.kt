package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PresentationSnapshotDao {
    /**
     * Rows are ordered newest sortTime first and capped at limit; the Flow re-emits whenever the table
     * changes.
     */
    @Transaction @Query("SELECT * FROM entity_snapshot WHERE serviceId = :serviceId AND configurationGeneration = :generation AND entityKind = :kind ORDER BY sortTime DESC, remoteId LIMIT :limit") fun observeEntityPage(serviceId: String, generation: String, kind: String, limit: Int): Flow<List<EntitySnapshotEntity>>
    /**
     * Newest occurredAt first; eventIdentity breaks ties between equal times.
     */
    @Transaction @Query("SELECT * FROM timeline_snapshot WHERE serviceId = :serviceId AND configurationGeneration = :generation ORDER BY occurredAt DESC, eventIdentity LIMIT :limit") fun observeTimelinePage(serviceId: String, generation: String, limit: Int): Flow<List<TimelineSnapshotEntity>>
    @Upsert suspend fun upsertArtworkMetadata(value: ArtworkMetadataEntity)
    @Query("SELECT * FROM artwork_metadata WHERE artworkId = :artworkId LIMIT 1") suspend fun artworkMetadata(artworkId: String): ArtworkMetadataEntity?
    @Query("DELETE FROM artwork_metadata WHERE artworkId = :artworkId") suspend fun deleteArtworkMetadata(artworkId: String)
    @Query("DELETE FROM artwork_metadata") suspend fun clearArtworkMetadata()
    /**
     * Returns the entries that expire soonest first, up to limit.
     */
    @Query("SELECT * FROM artwork_metadata ORDER BY expiresAt ASC, artworkId ASC LIMIT :limit") suspend fun artworkMetadata(limit: Int): List<ArtworkMetadataEntity>
    // Keeps :keep entries, those never expiring and then the latest expiring, and deletes the rest.
    @Query("DELETE FROM artwork_metadata WHERE artworkId NOT IN (SELECT artworkId FROM artwork_metadata ORDER BY CASE WHEN expiresAt IS NULL THEN 1 ELSE 0 END DESC, expiresAt DESC, artworkId DESC LIMIT :keep)")
    /**
     * Every row outside the first keep rows is deleted. artworkId breaks ties so the result is
     * deterministic. Returns the number of rows deleted.
     */
    suspend fun trimArtworkMetadata(keep: Int): Int
    /**
     * An upsert updates any row with the same primary key in place rather than failing.
     */
    @Upsert suspend fun upsertLocalActions(values: List<LocalActionSnapshotEntity>)
    @Upsert suspend fun upsertEntities(values: List<EntitySnapshotEntity>)
    @Upsert suspend fun upsertTimeline(values: List<TimelineSnapshotEntity>)
    @Upsert suspend fun upsertCapabilities(values: List<CapabilitySnapshotEntity>)
    @Upsert suspend fun upsertRefreshMetadata(value: RefreshMetadataEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun replaceSearchIndex(values: List<SearchIndexEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun replaceSearchProjections(values: List<SearchProjectionEntity>)
}
