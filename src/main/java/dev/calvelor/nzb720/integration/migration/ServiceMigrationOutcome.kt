/*
 * Records one service's migration phase and, when present, its redacted error code.
 */
package dev.calvelor.nzb720.integration.migration

data class ServiceMigrationOutcome(
    val serviceId: String,
    val phase: MigrationPhase,
    val redactedErrorCode: String?,
)
