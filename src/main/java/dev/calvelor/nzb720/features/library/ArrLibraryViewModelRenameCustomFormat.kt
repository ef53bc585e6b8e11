/*
 * Passes the service, id and new name straight to renameArrCustomFormat and returns its Result
 * unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.renameCustomFormat(serviceId: ServiceId, id: Long, name: String): Result<Unit> =
    renameArrCustomFormat(serviceId, id, name)
