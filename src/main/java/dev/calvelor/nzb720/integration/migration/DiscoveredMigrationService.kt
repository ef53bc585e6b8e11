/*
 * Holds a discovered service id together with its dashboard position for migration.
 */
package dev.calvelor.nzb720.integration.migration

data class DiscoveredMigrationService(
    val serviceId: String,
    val dashboardPosition: Int,
)
