package dev.calvelor.nzb720.core.storage.presentation

/**
 * Links a source service to a target service under a named role, per configuration generation.
 */
data class ServiceLinkPublicEntity(
    val sourceServiceId: String,
    val role: String,
    val targetServiceId: String,
    val configurationGeneration: String
)
