package dev.calvelor.nzb720.core.storage.presentation

/**
 * Nullable timestamps stay null until a probe or sync has actually happened.
 */
data class ServicePublicEntity(
    val serviceId: String, val kind: String, val displayLabel: String,
    val enabled: Boolean, val statusCode: String, val configurationGeneration: String,
    val pollingEnrolled: Boolean, val lastProbeAt: Long?, val lastSyncAt: Long?,
    val sourceFingerprint: String,
)
