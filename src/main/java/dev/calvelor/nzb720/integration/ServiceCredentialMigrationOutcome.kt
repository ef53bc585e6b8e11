package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.settings.OperationalCredentialMigrationResult

/**
 * The private constructor means instances are built only from inside this class.
 */
data class ServiceCredentialMigrationOutcome private constructor(
    val serviceId: ServiceId,
    val result: OperationalCredentialMigrationResult,
)
