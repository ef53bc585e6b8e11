/*
 * Reads a discovered migration service's identifier through one shared function object.
 */
package dev.calvelor.nzb720.integration.migration

private object RetryInventoryServiceId : (DiscoveredMigrationService) -> String {
    override fun invoke(service: DiscoveredMigrationService): String = service.serviceId
}
