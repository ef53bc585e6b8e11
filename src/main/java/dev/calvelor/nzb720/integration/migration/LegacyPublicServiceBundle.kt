/*
 * Groups the public rows read for one legacy service with its source revision and optional error
 * and warning codes, and derives a phase and a single result code from those codes. Both derived
 * values are recomputed on each read, checking the endpoint code before the credential code.
 */
package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.storage.presentation.CredentialSlotEntity
import dev.calvelor.nzb720.core.storage.presentation.DashboardLayoutEntity
import dev.calvelor.nzb720.core.storage.presentation.EndpointPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.ServiceLinkPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.ServiceOptionPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.core.storage.presentation.TrustRecordPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.WolPublicEntity

data class LegacyPublicServiceBundle(
    val service: ServicePublicEntity,
    val endpoints: List<EndpointPublicEntity>,
    val links: List<ServiceLinkPublicEntity>,
    val options: List<ServiceOptionPublicEntity>,
    val credentialSlots: List<CredentialSlotEntity>,
    val trustRecords: List<TrustRecordPublicEntity>,
    val dashboard: DashboardLayoutEntity,
    val wakeOnLan: WolPublicEntity?,
    val sourceRevision: Long,
    val endpointErrorCode: String?,
    val publicConfigurationWarningCode: String? = null,
    val credentialErrorCode: String? = null,
) {
    /**
     * A warning code alone leaves the phase at PUBLIC_CONFIG_COMMITTED; with both error codes set,
     * the endpoint code wins and the phase is BLOCKED_INVALID_ENDPOINT.
     */
    val publicationPhase: MigrationPhase
        get() =
            when {
                endpointErrorCode != null -> MigrationPhase.BLOCKED_INVALID_ENDPOINT
                credentialErrorCode != null -> MigrationPhase.CREDENTIALS_PENDING
                else -> MigrationPhase.PUBLIC_CONFIG_COMMITTED
            }

    /**
     * Same precedence as the phase, then the warning code; null only when all three codes are
     * null.
     */
    val redactedResultCode: String?
        get() =
            endpointErrorCode
                ?: credentialErrorCode
                ?: publicConfigurationWarningCode
}
