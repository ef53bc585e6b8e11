/*
 * Room row for the trust_record_public table, one per fingerprintSha256; the file name and expiry
 * time may be null.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity

@Entity(
    tableName = "trust_record_public",
    primaryKeys = ["fingerprintSha256"],
)
data class TrustRecordPublicEntity(
    val fingerprintSha256: String,
    val displayLabel: String,
    val certificateFileName: String?,
    val notAfterEpochMillis: Long?,
)
