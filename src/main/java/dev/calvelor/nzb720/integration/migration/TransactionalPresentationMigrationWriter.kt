/*
 * Persists the progress of a legacy presentation migration in a Room database. It keeps a metadata
 * flag for inventory completion, a per-service journal row holding phase, lease and inventory
 * cursor, deletion tombstones, and the published configuration tables. A service is journaled as
 * DISCOVERED during inventory, and a worker then claims a lease on it. The worker marks the row in
 * progress and publishes the whole bundle in one transaction, then either records a failure
 * (REENTRY_REQUIRED) or releases the lease. Steps that read and then write the journal run inside
 * withTransaction, so a thrown require rolls back everything written in that step.
 */
package dev.calvelor.nzb720.integration.migration

import androidx.room.withTransaction
import dev.calvelor.nzb720.core.storage.presentation.DashboardLayoutEntity
import dev.calvelor.nzb720.core.storage.presentation.DeletionTombstoneEntity
import dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.PresentationMetaEntity
import kotlin.io.use

/**
 * Every timestamp written here comes from nowEpochMillis, so a test can inject a fixed clock.
 */
class TransactionalPresentationMigrationWriter(
    internal val database: PresentationDatabase,
    internal val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) : PresentationMigrationWriter {
    override suspend fun inventoryMigrationComplete(): Boolean {
        // Only an exact match with the stored value counts; a missing row or any other value
        // yields false.
        return database.metadataDao().get(INVENTORY_COMPLETE_KEY)?.value == INVENTORY_COMPLETE_VALUE
    }

    override suspend fun markInventoryMigrationComplete() {
        // An upsert, so calling this again overwrites the row and only refreshes updatedAt.
        database.metadataDao().upsert(
            PresentationMetaEntity(
                key = INVENTORY_COMPLETE_KEY,
                value = INVENTORY_COMPLETE_VALUE,
                updatedAt = nowEpochMillis(),
            ),
        )
    }

    // Seeds the journal from a fresh inventory pass without disturbing work already under way.
    override suspend fun recordDiscoveredInventory(services: List<DiscoveredMigrationService>) {
        database.withTransaction {
            val migrations = database.migrationDao()
            val now = nowEpochMillis()
            services.forEach { service ->
                if (
                    migrations.latestMigration(service.serviceId) == null &&
                    database.configurationDao().service(service.serviceId) == null
                ) {
                    // The cursor carries the dashboard position for retryInventory; for example,
                    // position 3 is stored as "inventory-position:3".
                    migrations.upsertMigration(
                        MigrationJournalEntity(
                            service.serviceId,
                            MigrationPhase.DISCOVERED.name,
                            discoveredFingerprint(service.serviceId),
                            "NOT_YET_PUBLISHED",
                            "$INVENTORY_CURSOR_PREFIX${service.dashboardPosition}",
                            null,
                            0L,
                            null,
                            null,
                            now,
                            null,
                        ),
                    )
                }
            }
        }
    }

    // Rebuilds the work list from the journal alone: already-published services are dropped, and
    // so is any row whose phase is not retryable.
    override suspend fun retryInventory(): List<DiscoveredMigrationService> {
        val configuration = database.configurationDao()
        return database.migrationDao().migrationsSnapshot()
            .filter { configuration.service(it.serviceId) == null }
            .mapNotNull { journal ->
                val phase = journal.phase.toMigrationPhaseOrNull()
                // A phase string that converts to null is not in DURABLE_RETRY_PHASES, so it is
                // skipped as well.
                if (phase !in DURABLE_RETRY_PHASES) return@mapNotNull null
                // The position is read back from the cursor. "inventory-position:4" gives 4, a
                // negative number is raised to 0, and a null or non-numeric cursor gives
                // Int.MAX_VALUE, which sorts last. Equal positions are ordered by serviceId.
                DiscoveredMigrationService(
                    serviceId = journal.serviceId,
                    dashboardPosition = journal.cursor
                        ?.removePrefix(INVENTORY_CURSOR_PREFIX)
                        ?.toIntOrNull()
                        ?.coerceAtLeast(0)
                        ?: Int.MAX_VALUE,
                )
            }
            .sortedWith(compareBy({ it.dashboardPosition }, { it.serviceId }))
    }

    // Runs the full retryInventory query and reports whether anything is left to retry.
    override suspend fun hasPendingInventoryRetries(): Boolean = retryInventory().isNotEmpty()

    // True only when every given service is either published or journaled in a retryable phase; an
    // empty list yields true. Both snapshots are read outside a transaction.
    override suspend fun inventoryIsDurable(services: List<DiscoveredMigrationService>): Boolean {
        val journals = database.migrationDao().migrationsSnapshot().associateBy { it.serviceId }
        val published = publishedServiceIds()
        return services.all { service ->
            service.serviceId in published ||
                journals[service.serviceId]?.phase?.toMigrationPhaseOrNull() in DURABLE_RETRY_PHASES
        }
    }

    override suspend fun recordInventoryRetry(
        service: DiscoveredMigrationService,
        redactedCode: String,
    ) {
        database.withTransaction {
            val migrations = database.migrationDao()
            // With no journal row, this builds the same DISCOVERED row that inventory would write,
            // then forces REENTRY_REQUIRED on it. An existing row keeps its cursor and
            // fingerprint; only its lease, attempt time and error code change.
            val journal = (
                migrations.latestMigration(service.serviceId) ?: MigrationJournalEntity(
                    service.serviceId,
                    MigrationPhase.DISCOVERED.name,
                    discoveredFingerprint(service.serviceId),
                    "NOT_YET_PUBLISHED",
                    "$INVENTORY_CURSOR_PREFIX${service.dashboardPosition}",
                    null,
                    0L,
                    null,
                    null,
                    nowEpochMillis(),
                    null,
                )
            ).copy(
                phase = MigrationPhase.REENTRY_REQUIRED.name,
                leaseOwner = null,
                leaseExpiresAt = null,
                attemptedAt = nowEpochMillis(),
                redactedErrorCode = redactedCode,
            )
            migrations.upsertMigration(journal)
        }
    }

    // linkedSetOf keeps the order in which the DAO returned the services.
    override suspend fun publishedServiceIds(): Set<String> =
        database.configurationDao().servicesSnapshot().mapTo(linkedSetOf()) { it.serviceId }

    override suspend fun deletePublicService(serviceId: String) {
        database.withTransaction {
            val now = nowEpochMillis()
            // The tombstone id joins serviceId and the timestamp, so deletions made in different
            // milliseconds each get their own row. The tombstone and the service deletion commit
            // together.
            database.migrationDao().upsertTombstone(
                DeletionTombstoneEntity(
                    "service:$serviceId:$now",
                    serviceId,
                    "DELETE_SERVICE",
                    null,
                    now,
                    discoveredFingerprint(serviceId),
                    now,
                ),
            )
            database.configurationDao().deleteService(serviceId)
        }
    }

    override suspend fun claimPublicConfiguration(
        serviceId: String,
        leaseOwner: String,
        forceReconciliation: Boolean,
        leaseDurationMillis: Long,
    ): PublicConfigurationMigrationClaim = database.withTransaction {
        // The claim logic runs inside this transaction, so its reads and writes are atomic.
        claimPublicConfigurationLocked(serviceId, leaseOwner, forceReconciliation, leaseDurationMillis)
    }

    override suspend fun markPublicConfigurationInProgress(
        claim: PublicConfigurationMigrationClaim,
        bundle: LegacyPublicServiceBundle,
    ) {
        database.withTransaction {
            // Fails with an exception when the journal row is missing or the lease belongs to
            // another worker, and the transaction then writes nothing.
            val current = requireNotNull(database.migrationDao().latestMigration(claim.serviceId)) {
                "Migration claim is missing"
            }
            require(current.leaseOwner == claim.leaseOwner) {
                "Migration lease is not owned by this worker"
            }
            database.migrationDao().upsertMigration(
                bundle.journal(
                    phase = MigrationPhase.PUBLIC_CONFIG_IN_PROGRESS,
                    now = nowEpochMillis(),
                    leaseOwner = claim.leaseOwner,
                    leaseExpiresAt = current.leaseExpiresAt,
                ),
            )
        }
    }

    // The checks run in a fixed order. The tombstone check comes first and applies even without a
    // claim, then lease ownership, then the already-published check, and last the destination
    // guard. Any one of them can end publication before a configuration table is touched.
    override suspend fun publishPublicConfiguration(
        bundle: LegacyPublicServiceBundle,
        claim: PublicConfigurationMigrationClaim?,
    ): PublicConfigurationPublicationResult = database.withTransaction {
        val migrations = database.migrationDao()
        if (migrations.isTombstoned(bundle.service.serviceId, bundle.sourceRevision)) {
            migrations.upsertMigration(
                bundle.journal(
                    phase = MigrationPhase.REENTRY_REQUIRED,
                    now = nowEpochMillis(),
                    error = "DELETION_TOMBSTONE",
                ),
            )
            return@withTransaction PublicConfigurationPublicationResult.TOMBSTONED
        }
        if (claim != null) {
            val current = requireNotNull(migrations.latestMigration(bundle.service.serviceId)) {
                "Migration claim is missing"
            }
            require(current.leaseOwner == claim.leaseOwner) {
                "Migration lease is not owned by this worker"
            }
        }
        val configuration = database.configurationDao()
        val existing = configuration.service(bundle.service.serviceId)
        // The same fingerprint and generation means this bundle is already live, so only the
        // journal is updated and the tables are left alone.
        if (
            existing?.sourceFingerprint == bundle.service.sourceFingerprint &&
            existing.configurationGeneration == bundle.service.configurationGeneration
        ) {
            migrations.upsertMigration(
                bundle.journal(
                    phase = bundle.publicationPhase,
                    now = nowEpochMillis(),
                    error = bundle.redactedResultCode,
                ),
            )
            return@withTransaction PublicConfigurationPublicationResult.ALREADY_PUBLISHED
        }
        // Only with a claim: the stored generation must still equal what the claimer expected,
        // where a missing service compares as null. For example, if the claim expects 2 and the
        // stored generation is 3, the row goes to REENTRY_REQUIRED and nothing is written.
        if (claim != null && existing?.configurationGeneration != claim.expectedExistingGeneration) {
            migrations.upsertMigration(
                bundle.journal(
                    phase = MigrationPhase.REENTRY_REQUIRED,
                    now = nowEpochMillis(),
                    error = "DESTINATION_CHANGED",
                ),
            )
            return@withTransaction PublicConfigurationPublicationResult.DESTINATION_CHANGED
        }
        configuration.upsertService(bundle.service)
        // Slot and endpoint cleanup is keyed on the new generation and runs before the new
        // endpoints are upserted. Links and options are deleted per service and then reinserted,
        // while credential slots and trust records are only upserted.
        configuration.deleteStaleSlots(
            serviceId = bundle.service.serviceId,
            generation = bundle.service.configurationGeneration,
        )
        configuration.deleteStaleEndpoints(
            serviceId = bundle.service.serviceId,
            generation = bundle.service.configurationGeneration,
        )
        configuration.upsertEndpoints(bundle.endpoints)
        configuration.deleteLinks(bundle.service.serviceId)
        configuration.upsertLinks(bundle.links)
        configuration.deleteOptions(bundle.service.serviceId)
        configuration.upsertOptions(bundle.options)
        configuration.upsertCredentialSlots(bundle.credentialSlots)
        configuration.upsertTrustRecords(bundle.trustRecords)
        // The dashboard row passes through stableDashboardLayout, so a republish keeps the
        // placement the service already has.
        configuration.upsertDashboard(stableDashboardLayout(bundle.dashboard))
        // When the bundle has no wake-on-LAN entry, any stored row is removed with raw SQL on the
        // same connection, inside this transaction.
        bundle.wakeOnLan?.let { configuration.upsertWol(it) }
            ?: database.openHelper.writableDatabase.execSQL(
                "DELETE FROM wol_public WHERE serviceId = ?",
                arrayOf(bundle.service.serviceId),
            )
        // The journal is written last, so the recorded phase and result code commit together with
        // the configuration.
        migrations.upsertMigration(
            bundle.journal(
                phase = bundle.publicationPhase,
                now = nowEpochMillis(),
                error = bundle.redactedResultCode,
            ),
        )
        PublicConfigurationPublicationResult.PUBLISHED
    }

    override suspend fun recordFailure(
        claim: PublicConfigurationMigrationClaim,
        redactedCode: String,
    ) {
        database.withTransaction {
            val migrations = database.migrationDao()
            // This is a no-op when the row is gone or another worker holds the lease, so a worker
            // that has lost its lease cannot overwrite the state. REENTRY_REQUIRED makes the
            // service visible to retryInventory again.
            val current = migrations.latestMigration(claim.serviceId) ?: return@withTransaction
            if (current.leaseOwner != claim.leaseOwner) return@withTransaction
            migrations.upsertMigration(
                current.copy(
                    phase = MigrationPhase.REENTRY_REQUIRED.name,
                    leaseOwner = null,
                    leaseExpiresAt = null,
                    attemptedAt = nowEpochMillis(),
                    redactedErrorCode = redactedCode,
                ),
            )
        }
    }

    override suspend fun releaseLease(claim: PublicConfigurationMigrationClaim) {
        database.withTransaction {
            val migrations = database.migrationDao()
            val current = migrations.latestMigration(claim.serviceId) ?: return@withTransaction
            // Only the owning worker clears the lease, and the phase is left unchanged.
            if (current.leaseOwner == claim.leaseOwner) {
                migrations.upsertMigration(
                    current.copy(
                        leaseOwner = null,
                        leaseExpiresAt = null,
                        attemptedAt = nowEpochMillis(),
                    ),
                )
            }
        }
    }

    private companion object {
        const val INVENTORY_COMPLETE_KEY = "legacy.presentation.inventory.v1"
        const val INVENTORY_COMPLETE_VALUE = "complete"
        const val INVENTORY_CURSOR_PREFIX = "inventory-position:"
        /**
         * The phases whose journal rows retryInventory and inventoryIsDurable treat as pending
         * work.
         */
        val DURABLE_RETRY_PHASES = setOf(
            MigrationPhase.DISCOVERED,
            MigrationPhase.PUBLIC_CONFIG_IN_PROGRESS,
            MigrationPhase.REENTRY_REQUIRED,
        )
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        const val MAX_LEASE_MILLIS = 15L * 60L * 1000L
    }

    // Keeps an already stored placement; otherwise moves the entry to the end when its position is taken.
    private fun stableDashboardLayout(requested: DashboardLayoutEntity): DashboardLayoutEntity {
        val db = database.openHelper.writableDatabase
        // If the service already has a row, its stored position, enabled flag and section win, and
        // the other fields come from the request. The enabled column is an integer, and any
        // nonzero value reads as true.
        val stableExisting = db.query(
            "SELECT position, enabled, section FROM dashboard_layout WHERE serviceId = ? LIMIT 1",
            arrayOf(requested.serviceId),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                requested.copy(
                    position = cursor.getInt(0),
                    enabled = cursor.getInt(1) != 0,
                    section = cursor.getString(2),
                )
            } else {
                null
            }
        }
        if (stableExisting != null) return stableExisting
        // For a new service, the requested position is kept unless another row already holds it.
        val occupied = db.query(
            "SELECT 1 FROM dashboard_layout WHERE position = ? LIMIT 1",
            arrayOf(requested.position),
        ).use { it.moveToFirst() }
        if (!occupied) return requested
        // A taken position moves the entry to the end, after the largest stored position. For
        // example, with positions 0, 1 and 5 and a request for 1, the entry gets 6.
        val nextPosition = db.query(
            "SELECT COALESCE(MAX(position), -1) + 1 FROM dashboard_layout",
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
        return requested.copy(position = nextPosition)
    }
}
