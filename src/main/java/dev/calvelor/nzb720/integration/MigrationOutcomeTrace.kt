/*
 * Records a trace event for a published presentation service migration outcome, carrying its
 * service id, phase name and result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.integration.migration.ServiceMigrationOutcome

private class MigrationOutcomeTrace(
    private val graph: AppGraph,
) {
    suspend operator fun invoke(outcome: ServiceMigrationOutcome) {
        // The result is "OK" when the redacted error code is null, otherwise the code itself.
        graph.recordTrace(
            "presentation_service_migration_published",
            mapOf(
                "serviceId" to outcome.serviceId,
                "phase" to outcome.phase.name,
                "result" to (outcome.redactedErrorCode ?: "OK"),
            ),
        )
    }
}
