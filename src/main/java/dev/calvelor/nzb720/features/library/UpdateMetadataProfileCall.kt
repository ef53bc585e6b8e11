/*
 * Stores a metadata profile id and new name, and forwards both with a service id to the repository
 * when invoked.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

private class UpdateMetadataProfileCall(
    private val id: Long,
    private val name: String,
) {
    suspend operator fun invoke(repository: ArrManagementRepository, serviceId: ServiceId) =
        repository.updateArrMetadataProfile(serviceId, id, name)
}
