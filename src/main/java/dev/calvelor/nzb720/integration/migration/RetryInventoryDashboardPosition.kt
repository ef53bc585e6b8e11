/*
 * Reads a discovered migration service's dashboard position through one shared function object.
 */
package dev.calvelor.nzb720.integration.migration

private object RetryInventoryDashboardPosition : (DiscoveredMigrationService) -> Int {
    override fun invoke(service: DiscoveredMigrationService): Int = service.dashboardPosition
}
