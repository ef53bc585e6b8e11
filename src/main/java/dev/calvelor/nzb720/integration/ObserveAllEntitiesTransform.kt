package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService

/** Passes the configured service list through unchanged on every tick. */
internal class ObserveAllEntitiesTransform {
    /** @return configured services for [tick]. */
    suspend operator fun invoke(tick: Long, services: List<ConfiguredService>): List<ConfiguredService> =
        services
}
