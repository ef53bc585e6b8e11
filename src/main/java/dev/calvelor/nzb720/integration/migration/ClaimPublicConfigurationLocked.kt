package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity

/**
 * Claims one service for migration unless its journal already shows a published public configuration
 * or another owner holds an unexpired lease.
 */
internal suspend fun TransactionalPresentationMigrationWriter.claimPublicConfigurationLocked(
    serviceId: String,
    leaseOwner: String,
    forceReconciliation: Boolean,
    leaseDurationMillis: Long,
): PublicConfigurationMigrationClaim {
    // Lease must be positive and at most 15 minutes (900000 ms), so a crashed owner blocks others
    // no longer than that.
    require(leaseDurationMillis in 1L..(15L * 60L * 1_000L)) { "Migration lease duration is invalid" }

    val dao = database.migrationDao()

    val journal = dao.latestMigration(serviceId)
    // A missing journal or an unrecognised phase string is treated as DISCOVERED.
    val phase = journal?.phase?.toMigrationPhaseOrNull() ?: MigrationPhase.DISCOVERED

    val generation = database.configurationDao().service(serviceId)?.configurationGeneration

    // A re-entry without a stored generation that is not a deletion tombstone must be claimed again.
    val failureIsTerminal = !(
        phase == MigrationPhase.REENTRY_REQUIRED &&
            generation == null &&
            journal?.redactedErrorCode != "DELETION_TOMBSTONE"
        )

    // forceReconciliation bypasses this shortcut, so even a published, terminal service is
    // reclaimed.
    if (!forceReconciliation && journal != null && phase.hasPublishedPublicConfiguration() && failureIsTerminal) {
        // An already visible migration has completed. Do not reread private material or contend
        // leases on every startup
        return PublicConfigurationMigrationClaim(
            serviceId = serviceId,
            leaseOwner = leaseOwner,
            expectedExistingGeneration = generation,
            shouldReadLegacy = false,
            currentPhase = phase,
            redactedCode = journal.redactedErrorCode,
        )
    }

    val now = nowEpochMillis()
    val foreignLease = journal?.leaseOwner
    // A missing expiry counts as 0, so a foreign owner without a stored expiry never blocks the
    // claim.
    if (foreignLease != null && foreignLease != leaseOwner && (journal?.leaseExpiresAt ?: 0L) > now) {
        return PublicConfigurationMigrationClaim(
            serviceId = serviceId,
            leaseOwner = leaseOwner,
            expectedExistingGeneration = database.configurationDao().service(serviceId)?.configurationGeneration,
            shouldReadLegacy = false,
            currentPhase = phase,
            redactedCode = "MIGRATION_LEASE_BUSY",
        )
    }

    // Keep the durable source fingerprint stable across retries.
    val sourceFingerprint = journal?.sourceFingerprint ?: discoveredFingerprint(serviceId)

    // Writing our owner and expiry resets the phase to DISCOVERED and clears the error, while
    // cursor, revision and row count carry over so work resumes.
    dao.upsertMigration(
        MigrationJournalEntity(
            serviceId = serviceId,
            phase = MigrationPhase.DISCOVERED.name,
            sourceFingerprint = sourceFingerprint,
            expectedDestinationGeneration = generation ?: "NOT_YET_PUBLISHED",
            cursor = journal?.cursor,
            sourceRevision = journal?.sourceRevision,
            migratedRowCount = journal?.migratedRowCount ?: 0L,
            leaseOwner = leaseOwner,
            leaseExpiresAt = now + leaseDurationMillis,
            attemptedAt = now,
            redactedErrorCode = null,
        ),
    )

    // Returns the generation read before the write, which is null when nothing was published yet.
    return PublicConfigurationMigrationClaim(
        serviceId = serviceId,
        leaseOwner = leaseOwner,
        expectedExistingGeneration = generation,
        shouldReadLegacy = true,
        currentPhase = MigrationPhase.DISCOVERED,
    )
}
