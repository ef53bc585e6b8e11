package dev.calvelor.nzb720.core.storage.presentation

/**
 * Public route facts of a service endpoint.
 */
data class EndpointPublicEntity(
    val endpointId: String,
    val serviceId: String,
    val configurationGeneration: String,
    val role: String,
    val routeOrder: Int,
    val fallbackGroup: String?,
    val scheme: String,
    val canonicalHost: String,
    val port: Int,
    val basePath: String,
    val cleartextOptIn: Boolean,
    val trustFingerprint: String?,
)
