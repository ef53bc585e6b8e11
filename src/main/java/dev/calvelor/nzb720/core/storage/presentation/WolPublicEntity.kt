package dev.calvelor.nzb720.core.storage.presentation

/**
 * A missing broadcast address is left null.
 */
data class WolPublicEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val macAddress: String,
    val broadcastAddress: String?,
)
