/*
 * Captures a quality profile id, name and nullable upgrade flag, then passes them with the service
 * id to the repository when invoked.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

private class UpdateQualityProfileCall(
    private val id: Long,
    private val name: String,
    private val upgradeAllowed: Boolean?,
) {
    suspend operator fun invoke(repository: ArrManagementRepository, serviceId: ServiceId) =
        repository.updateArrQualityProfile(serviceId, id, name, upgradeAllowed)
}
