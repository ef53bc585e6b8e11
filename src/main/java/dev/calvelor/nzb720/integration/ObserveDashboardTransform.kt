package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

/** Re-emits the registered services unchanged on every tick. */
internal class ObserveDashboardTransform {
    /** @return registered services for the dashboard for [tick]. */
    suspend operator fun invoke(
        tick: Long,
        registered: Map<ServiceId, RegisteredService>,
    ): Map<ServiceId, RegisteredService> = registered
}
