/*
 * Wraps IntegratedRepositories as a suspend function value that builds DashboardData from the map
 * of registered services.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.dashboard.DashboardData

internal class ObserveDashboardData(private val receiver: IntegratedRepositories) : suspend (Map<ServiceId, RegisteredService>) -> DashboardData {
    /**
     * Nothing is cached here, so every call reaches dashboardData.
     */
    override suspend operator fun invoke(registered: Map<ServiceId, RegisteredService>) =
        receiver.dashboardData(registered)
}
