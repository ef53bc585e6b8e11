/*
 * Defines the Room database that holds the presentation tables and hands out their DAOs. create
 * builds it under a fixed file name at schema version 1. The metadata and migration DAOs are
 * internal to this module, while the snapshot and configuration DAOs are public.
 */
package dev.calvelor.nzb720.core.storage.presentation

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        PresentationMetaEntity::class, ServicePublicEntity::class, EndpointPublicEntity::class,
        ServiceLinkPublicEntity::class, ServiceOptionPublicEntity::class, WolPublicEntity::class,
        TrustRecordPublicEntity::class, CredentialSlotEntity::class, DashboardLayoutEntity::class,
        EntitySnapshotEntity::class, TimelineSnapshotEntity::class, LocalActionSnapshotEntity::class,
        CapabilitySnapshotEntity::class, SearchProjectionEntity::class, SearchIndexEntity::class,
        RefreshMetadataEntity::class, ArtworkMetadataEntity::class, WidgetPublicEntity::class,
        NotificationPublicEntity::class, MigrationJournalEntity::class, MutationJournalEntity::class,
        CompatibilityOutboxEntity::class, DeletionTombstoneEntity::class,
    ],
    version = PresentationDatabase.VERSION,
    exportSchema = false,
)
abstract class PresentationDatabase : RoomDatabase() {
    abstract fun snapshotDao(): PresentationSnapshotDao

    internal abstract fun metadataDao(): PresentationMetadataDao

    abstract fun configurationDao(): PresentationConfigurationDao

    internal abstract fun migrationDao(): PresentationMigrationDao

    companion object {
        const val VERSION: Int = 1
        const val DATABASE_NAME: String = "presentation.db"

        /**
         * The application context is used so the database never holds a shorter-lived context such
         * as an Activity. Write-ahead logging lets reads proceed while a write is in progress.
         * Each call builds a new instance, and Room opens the file only on first access.
         */
        fun create(context: Context): PresentationDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                PresentationDatabase::class.java,
                DATABASE_NAME,
            )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .build()
    }
}
