package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.search.SearchSource
import dev.calvelor.nzb720.features.settings.ConfiguredService

/** Maps configured services to search sources. */
internal class ObserveSourcesTransform {
    /** @return one enabled source without failure per configured service. */
    suspend operator fun invoke(services: List<ConfiguredService>): List<SearchSource> = services.map {
        // Keeps input order and count, so empty input gives an empty list; every source is enabled
        // with no failure, whatever the service's state.
        SearchSource(
            it.serviceId,
            it.canonicalDisplayName,
            it.kind,
            true,
            null,
        )
    }
}
