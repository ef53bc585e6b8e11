/*
 * Room row for presentation_meta holding one value and timestamp per key.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "presentation_meta")
internal data class PresentationMetaEntity(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long,
)
