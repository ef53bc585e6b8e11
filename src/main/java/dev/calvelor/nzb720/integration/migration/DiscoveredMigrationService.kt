package dev.calvelor.nzb720.integration.migration

internal data class DiscoveredMigrationService(
    val serviceId: String,
    val dashboardPosition: Int,
)
