package dev.calvelor.nzb720.core.storage.presentation

/**
 * Holds one probed capability per key, with the probe time; the explanation code is optional.
 */
data class CapabilitySnapshotEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val key: String,
    val available: Boolean,
    val publicExplanationCode: String?,
    val probedAt: Long,
)
