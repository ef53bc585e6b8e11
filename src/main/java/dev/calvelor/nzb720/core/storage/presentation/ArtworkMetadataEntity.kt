/*
 * Room table of artwork records keyed by artworkId, with source service, remote item, revision,
 * file details and optional expiry.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * The unique index allows only one row per service, remote item and revision, whatever its
 * artworkId.
 */
@Entity(
    tableName = "artwork_metadata",
    primaryKeys = ["artworkId"],
    indices = [
        Index(value = ["serviceId", "remoteItemId", "revision"], unique = true),
        Index(value = ["expiresAt"]),
    ],
)
data class ArtworkMetadataEntity(
    val artworkId: String,
    val serviceId: String,
    val configurationGeneration: String,
    val remoteItemId: String,
    val revision: String,
    val fileName: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val byteCount: Long,
    val expiresAt: Long?,
)
