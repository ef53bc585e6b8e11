/*
 * Captures a language profile id, name and upgrade flag, then sends them to the repository for one
 * service when invoked.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

private class UpdateLanguageProfileCall(
    private val id: Long,
    private val name: String,
    private val upgradeAllowed: Boolean?,
) {
    /**
     * A null upgradeAllowed is passed through unchanged.
     */
    suspend operator fun invoke(repository: ArrManagementRepository, serviceId: ServiceId) =
        repository.updateArrLanguageProfile(serviceId, id, name, upgradeAllowed)
}
