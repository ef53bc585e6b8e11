/*
 * Declares the suspending storage steps of the presentation migration: recording and retrying the
 * discovered inventory, then claiming, publishing and releasing each service's public
 * configuration under a named lease owner. claimPublicConfiguration is the only member that
 * returns a PublicConfigurationMigrationClaim, which the in-progress, publish, failure and release
 * calls take back; publishing may also be called with no claim.
 */
package dev.calvelor.nzb720.integration.migration

interface PresentationMigrationWriter {
    suspend fun recordDiscoveredInventory(services: List<DiscoveredMigrationService>)

    suspend fun inventoryIsDurable(services: List<DiscoveredMigrationService>): Boolean

    suspend fun markInventoryMigrationComplete()

    suspend fun inventoryMigrationComplete(): Boolean

    suspend fun hasPendingInventoryRetries(): Boolean

    suspend fun recordInventoryRetry(
        service: DiscoveredMigrationService,
        redactedCode: String,
    )

    suspend fun retryInventory(): List<DiscoveredMigrationService>

    suspend fun claimPublicConfiguration(
        serviceId: String,
        leaseOwner: String,
        forceReconciliation: Boolean = false,
        leaseDurationMillis: Long = 120_000L,
    ): PublicConfigurationMigrationClaim

    suspend fun markPublicConfigurationInProgress(
        claim: PublicConfigurationMigrationClaim,
        bundle: LegacyPublicServiceBundle,
    )

    suspend fun publishPublicConfiguration(
        bundle: LegacyPublicServiceBundle,
        claim: PublicConfigurationMigrationClaim? = null,
    ): PublicConfigurationPublicationResult

    suspend fun recordFailure(
        claim: PublicConfigurationMigrationClaim,
        redactedCode: String,
    )

    suspend fun releaseLease(claim: PublicConfigurationMigrationClaim)

    suspend fun publishedServiceIds(): Set<String>

    suspend fun deletePublicService(serviceId: String)
}
