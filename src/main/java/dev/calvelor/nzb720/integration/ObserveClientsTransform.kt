package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

/** Re-emits the registered services unchanged on every tick. */
internal class ObserveClientsTransform {
    /** @return registered services for [tick]. */
    suspend operator fun invoke(
        tick: Long,
        registered: Map<ServiceId, RegisteredService>,
    ): Map<ServiceId, RegisteredService> = registered
}
