/*
 * Loads TMDB detail for an open-detail explore event and writes the result and a status message
 * into Compose state. It picks an adapter from the configured services, builds a repository over
 * the shared discovery cache, and maps the load result to UI state.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.calvelor.nzb720.features.explore.ExploreUiEvent
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.discovery.TmdbDetailBundle
import dev.calvelor.nzb720.service.discovery.TmdbDiscoveryRepository
import dev.calvelor.nzb720.service.discovery.TmdbLoadResult

internal suspend fun integratedExploreTmdbDetailLoader(
    services: State<List<ConfiguredService>>,
    graph: AppGraph,
    event: ExploreUiEvent,
    detailBundle: MutableState<TmdbDetailBundle?>,
    detailMessage: MutableState<String?>,
) {
    // Uses the first configured service that provides a TMDB adapter.
    val adapter = services.value.firstNotNullOfOrNull { service ->
        graph.registry.tmdbAdapter(service.serviceId)
    }
    // No adapter means null, which the failure branch handles like an unavailable result.
    val result = adapter?.let {
        TmdbDiscoveryRepository(
            it.client,
            graph.discoveryCache,
            graph.discoveryCacheKeys,
        ).detailBundle((event as ExploreUiEvent.OpenTmdbDetail).item.mediaType, event.item.id)
    }
    when (result) {
        is TmdbLoadResult.Available -> {
            detailBundle.value = result.value
            // A result served from the cache gets a notice; a fresh one clears any earlier
            // message.
            detailMessage.value =
                if (result.freshness.fromCache) {
                    "Encrypted cached TMDB detail"
                } else {
                    null
                }
        }

        // The previous detail bundle stays in place here, and only the message changes.
        null, is TmdbLoadResult.Unavailable -> {
            detailMessage.value = "TMDB detail could not be loaded."
        }
    }
}
