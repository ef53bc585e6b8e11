/*
 * Passes the service, id and new label straight to renameArrTag and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.renameTag(serviceId: ServiceId, id: Long, label: String): Result<Unit> =
    renameArrTag(serviceId, id, label)
