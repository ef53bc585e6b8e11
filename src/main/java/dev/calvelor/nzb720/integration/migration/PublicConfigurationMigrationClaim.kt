/*
 * Holds one lease owner's claim on a service: expected generation, legacy-read flag, current phase
 * and code.
 */
package dev.calvelor.nzb720.integration.migration

data class PublicConfigurationMigrationClaim(
    val serviceId: String,
    val leaseOwner: String,
    val expectedExistingGeneration: String?,
    val shouldReadLegacy: Boolean,
    val currentPhase: MigrationPhase,
    val redactedCode: String? = null,
)
