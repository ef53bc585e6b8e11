/*
 * Holds a collection id and the wanted monitored flag, then applies them to one service through
 * the repository when invoked.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

private class SetCollectionMonitoredCall(
    private val id: Long,
    private val monitored: Boolean,
) {
    /**
     * As an operator this runs as call(repository, serviceId) and returns whatever the repository
     * returns.
     */
    suspend operator fun invoke(repository: ArrManagementRepository, serviceId: ServiceId) =
        repository.setArrCollectionMonitored(serviceId, id, monitored)
}
