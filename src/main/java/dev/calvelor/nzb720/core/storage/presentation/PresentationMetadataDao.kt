/*
 * Room access to presentation_meta: upsert writes a row by key, get returns the row or null, and
 * delete removes a row by its key.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

@Dao
internal interface PresentationMetadataDao {
    @Upsert suspend fun upsert(value: PresentationMetaEntity)
    @Query("SELECT * FROM presentation_meta WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): PresentationMetaEntity?
    @Delete suspend fun delete(value: PresentationMetaEntity)
}
