package dev.calvelor.nzb720.core.storage.presentation

/**
 * Certificate file name and expiry may be absent, so both stay nullable.
 */
data class TrustRecordPublicEntity(
    val fingerprintSha256: String,
    val displayLabel: String,
    val certificateFileName: String?,
    val notAfterEpochMillis: Long?,
)
