package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

interface PresentationSnapshotDao {
    /**
     * Rows are ordered by sortKey and capped at limit; the Flow re-emits whenever the table
     * changes.
     */
    @Transaction @Query("SELECT * FROM entity_snapshots WHERE serviceId=:serviceId AND configurationGeneration=:generation AND entityKind=:kind ORDER BY sortKey LIMIT :limit") fun observeEntityPage(serviceId: String, generation: String, kind: String, limit: Int): Flow<List<EntitySnapshotEntity>>
    /**
     * Timeline rows newer than the discovery refresh sequence recorded for this generation are
     * hidden; the capability row is looked up with the generation as its capabilityId.
     */
    @Transaction @Query("SELECT * FROM timeline_snapshots WHERE serviceId=:serviceId AND configurationGeneration=:generation AND refreshSequence <=(SELECT discoveryRefreshSequence FROM capability_snapshots WHERE capabilityId=:generation) ORDER BY instantEpochSecond DESC, historyEventId DESC LIMIT :limit") fun observeTimelinePage(serviceId: String, generation: String, limit: Int): Flow<List<TimelineSnapshotEntity>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertArtworkMetadata(value: ArtworkMetadataEntity)
    @Query("SELECT * FROM artwork_metadata WHERE artworkId=:artworkId") suspend fun artworkMetadata(artworkId: String): ArtworkMetadataEntity?
    @Query("DELETE FROM artwork_metadata WHERE artworkId=:artworkId") suspend fun deleteArtworkMetadata(artworkId: String)
    @Query("DELETE FROM artwork_metadata") suspend fun clearArtworkMetadata()
    /**
     * Returns the entries that expire soonest first, up to limit.
     */
    @Query("SELECT * FROM artwork_metadata ORDER BY expiresAt LIMIT :limit") suspend fun artworkMetadata(limit: Int): List<ArtworkMetadataEntity>
    // Keeps the :keep most recently accessed entries and deletes the rest.
    @Query("""DELETE FROM artwork_metadata WHERE artworkId IN (
        SELECT artworkId FROM artwork_metadata ORDER BY lastAccessAt DESC, artworkId DESC LIMIT -1 OFFSET :keep
    )""")
    /**
     * LIMIT -1 means no upper bound in SQLite, so every row after the first keep rows is deleted.
     * artworkId breaks ties so the result is deterministic. Returns the number of rows deleted.
     */
    suspend fun trimArtworkMetadata(keep: Int): Int
    /**
     * REPLACE overwrites any row with the same primary key rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertLocalActions(values: List<LocalActionSnapshotEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertEntities(values: List<EntitySnapshotEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertTimeline(values: List<TimelineSnapshotEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertCapabilities(values: List<CapabilitySnapshotEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertRefreshMetadata(value: RefreshMetadataEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun replaceSearchIndex(values: List<SearchIndexEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun replaceSearchProjections(values: List<SearchProjectionEntity>)
}
