/*
 * Delegates a foreground refresh of one facet of a service to the integrated repositories and
 * returns their Result unchanged.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

import kotlin.Result
import kotlin.Unit

private class ForegroundRefreshExecutor(
    private val repositories: IntegratedRepositories,
) {
    suspend operator fun invoke(
        serviceId: ServiceId,
        facet: ForegroundFacet,
    ): Result<Unit> = repositories.executeForegroundFacet(serviceId, facet)
}
