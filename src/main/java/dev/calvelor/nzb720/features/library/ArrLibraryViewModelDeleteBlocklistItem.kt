/*
 * Passes the service and id straight to deleteArrBlocklistItem and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.deleteBlocklistItem(serviceId: ServiceId, id: Long): Result<Unit> =
    deleteArrBlocklistItem(serviceId, id)
