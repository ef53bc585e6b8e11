package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.settings.OperationalCredentialMigrationResult

/** What the credential migration did for one service. */
data class ServiceCredentialMigrationOutcome(
    val serviceId: ServiceId,
    val result: OperationalCredentialMigrationResult,
)
