/*
 * Moves each service's legacy presentation configuration into a published form. A single
 * coordinator-wide mutex serializes batch migration, single-service migration and deletion, and
 * each service is also wrapped in a lease from ServiceMutationLeases. Batch runs take their
 * targets from a forced rediscovery, from the writer's retry inventory once the completion marker
 * is set, or from a first discovery that is journaled and marked complete before any service is
 * touched. For each service the writer grants a claim, the reader supplies the legacy bundle, and
 * the writer marks it in progress and publishes it. Each outcome goes to an optional callback
 * whose failures are swallowed.
 */
package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.integration.ServiceMutationLeases
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PresentationMigrationCoordinator(
    private val reader: LegacyPresentationReader,
    private val writer: PresentationMigrationWriter,
    private val leaseOwner: String = "presentation-migration-${UUID.randomUUID()}",
) {
    /**
     * Kotlin's Mutex is not reentrant, and onPublished runs while it is held, so a callback must
     * not call back into this coordinator's public methods.
     */
    private val owner = Mutex()

    suspend fun inventoryMigrationComplete(): Boolean = writer.inventoryMigrationComplete()

    suspend fun hasPendingInventoryRetries(): Boolean = writer.hasPendingInventoryRetries()

    suspend fun migrateAvailableServices(
        onPublished: suspend (ServiceMigrationOutcome) -> Unit = {},
    ): List<ServiceMigrationOutcome> = migrateAvailableServices(
        forceReconciliation = false,
        onPublished = onPublished,
    )

    suspend fun migrateAvailableServices(
        forceReconciliation: Boolean,
        onPublished: suspend (ServiceMigrationOutcome) -> Unit = {},
    ): List<ServiceMigrationOutcome> {
        owner.withLock {
            val markerAlreadyComplete = writer.inventoryMigrationComplete()
            // With forceReconciliation the legacy source is always rediscovered. Otherwise a set
            // marker means only the writer's retry inventory is migrated, and an unset marker
            // triggers the first discovery. Positions come from discovery order, so ids [a, b] get
            // positions 0 and 1.
            val targets = when {
                forceReconciliation -> reader.discoverServiceIds().mapIndexed { index, id ->
                    DiscoveredMigrationService(id.value, index)
                }
                markerAlreadyComplete -> writer.retryInventory()
                else -> {
                    val discovered = reader.discoverServiceIds().mapIndexed { index, id ->
                        DiscoveredMigrationService(id.value, index)
                    }
                    // The marker is set only after the journal is confirmed durable. If the check
                    // fails it throws IllegalStateException, which leaves the marker unset so the
                    // next call discovers again.
                    writer.recordDiscoveredInventory(discovered)
                    val durable = writer.inventoryIsDurable(discovered)
                    check(durable) { "Discovered migration inventory was not durably journaled" }
                    writer.markInventoryMigrationComplete()
                    discovered
                }
            }
            // An empty target list returns an empty result without invoking the callback.
            if (targets.isEmpty()) {
                if (!forceReconciliation && !markerAlreadyComplete) {
                    writer.markInventoryMigrationComplete()
                }
                return emptyList()
            }
            val outcomes = mutableListOf<ServiceMigrationOutcome>()
            targets.forEach { target ->
                val outcome = try {
                    ServiceMutationLeases.withServiceLease(target.serviceId) {
                        migrateClaimedService(
                            target.serviceId,
                            target.dashboardPosition,
                            forceReconciliation,
                            onPublished,
                        )
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Throwable) {
                    writer.recordInventoryRetry(target, "SERVICE_MIGRATION_FAILED")
                    ServiceMigrationOutcome(
                        serviceId = target.serviceId,
                        phase = MigrationPhase.REENTRY_REQUIRED,
                        redactedErrorCode = "SERVICE_MIGRATION_FAILED",
                    )
                }
                outcomes.add(outcome)
                // A failing callback does not stop the remaining services.
                runCatching { onPublished(outcome) }
            }
            if (forceReconciliation) {
                // Drop published services that are no longer present in the legacy source.
                val currentIds = targets.mapTo(mutableSetOf()) { it.serviceId }
                writer.publishedServiceIds()
                    .minus(currentIds)
                    .forEach { writer.deletePublicService(it) }
            }
            return outcomes
        }
    }

    /**
     * Deletion takes both the mutex and the per-service lease, so it cannot interleave with a
     * migration of the same service.
     */
    suspend fun deleteService(serviceId: ServiceId) {
        owner.withLock {
            ServiceMutationLeases.withServiceLease(serviceId.value) {
                writer.deletePublicService(serviceId.value)
            }
        }
    }

    /**
     * A single migration always forces reconciliation and calls the callback exactly once, with
     * the final outcome.
     */
    suspend fun migrateService(
        serviceId: ServiceId,
        dashboardPosition: Int,
        onPublished: suspend (ServiceMigrationOutcome) -> Unit = {},
    ): ServiceMigrationOutcome {
        owner.withLock {
            val outcome = ServiceMutationLeases.withServiceLease(serviceId.value) {
                migrateClaimedService(
                    rawServiceId = serviceId.value,
                    dashboardPosition = dashboardPosition,
                    forceReconciliation = true,
                    onPublished = onPublished,
                )
            }
            runCatching { onPublished(outcome) }
            return outcome
        }
    }

    private suspend fun migrateClaimedService(
        rawServiceId: String,
        dashboardPosition: Int,
        forceReconciliation: Boolean,
        onPublished: suspend (ServiceMigrationOutcome) -> Unit,
    ): ServiceMigrationOutcome {
        // The claim decides whether the legacy source must be read. When it does not, the outcome
        // just echoes the claim's current phase and code.
        val claim = writer.claimPublicConfiguration(
            serviceId = rawServiceId,
            leaseOwner = leaseOwner,
            forceReconciliation = forceReconciliation,
        )
        if (!claim.shouldReadLegacy) {
            return ServiceMigrationOutcome(rawServiceId, claim.currentPhase, claim.redactedCode)
        }

        var result: ServiceMigrationOutcome
        try {
            // A missing legacy service is raised as an exception, so it ends up in the
            // LEGACY_PROJECTION_FAILED path.
            val bundle = reader.readService(
                serviceId = ServiceId(rawServiceId),
                dashboardPosition = dashboardPosition,
            ) ?: throw IllegalArgumentException("Legacy service disappeared")
            writer.markPublicConfigurationInProgress(claim, bundle)
            val publication = writer.publishPublicConfiguration(bundle, claim)
            // Both fresh and repeated publication report the bundle's own phase and code.
            // Tombstoned or redirected destinations require re-entry.
            result = when (publication) {
                PublicConfigurationPublicationResult.PUBLISHED,
                PublicConfigurationPublicationResult.ALREADY_PUBLISHED -> ServiceMigrationOutcome(
                    serviceId = rawServiceId,
                    phase = bundle.publicationPhase,
                    redactedErrorCode = bundle.redactedResultCode,
                )
                PublicConfigurationPublicationResult.TOMBSTONED -> ServiceMigrationOutcome(
                    serviceId = rawServiceId,
                    phase = MigrationPhase.REENTRY_REQUIRED,
                    redactedErrorCode = "DELETION_TOMBSTONE",
                )
                PublicConfigurationPublicationResult.DESTINATION_CHANGED -> ServiceMigrationOutcome(
                    serviceId = rawServiceId,
                    phase = MigrationPhase.REENTRY_REQUIRED,
                    redactedErrorCode = "DESTINATION_CHANGED",
                )
            }
        } catch (failure: Throwable) {
            // Cancellation skips recordFailure but still passes through finally, so the lease is
            // released.
            if (failure is CancellationException) throw failure
            writer.recordFailure(claim, "LEGACY_PROJECTION_FAILED")
            result = ServiceMigrationOutcome(
                serviceId = rawServiceId,
                phase = MigrationPhase.REENTRY_REQUIRED,
                redactedErrorCode = "LEGACY_PROJECTION_FAILED",
            )
        } finally {
            // Runs after success, recorded failure or cancellation once a claim exists.
            writer.releaseLease(claim)
        }
        return result
    }
}
