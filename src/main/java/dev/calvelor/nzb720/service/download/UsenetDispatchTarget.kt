/*
 * Contract for a service that accepts NZB uploads; being sealed, its implementations must sit in
 * this module and package.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ServiceId

sealed interface UsenetDispatchTarget {
    val serviceId: ServiceId

    fun supports(options: UsenetDispatchOptions): Boolean

    suspend fun targetCategories(): List<String>

    suspend fun dispatchNzb(request: UsenetDispatchRequest): UsenetDispatchReceipt
}
