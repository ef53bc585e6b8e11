package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.features.explore.ExploreLoadState
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.discovery.TmdbDiscoveryRepository
import dev.calvelor.nzb720.service.discovery.TmdbLoadResult
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.discovery.TmdbSearchRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads TMDB results for the explore screen: a search when a query is set, otherwise the selected browse section.
private fun refreshDiscovery(uiScope: CoroutineScope, services: List<ConfiguredService>, graph: AppGraph, state: MutableState<ExploreUiState>, page: Int = 1, append: Boolean = false) {
  // The first configured service that yields a TMDB adapter is used; if none does, the error is
  // set right away and no load is launched.
  val adapter = services.firstNotNullOfOrNull { graph.registry.tmdbAdapter(it.serviceId) } ?: run {
    state.value = state.value.copy(loadState = ExploreLoadState.ERROR, errorMessage = "Configure TMDB in Settings to enable discovery.")
    return
  }
  uiScope.launch {
    // Clears any earlier error so a retry does not keep showing it while loading.
    state.value = state.value.copy(loadState = ExploreLoadState.LOADING, errorMessage = null)
    val repository = TmdbDiscoveryRepository(adapter.client, graph.discoveryCache, graph.discoveryCacheKeys)
    // A query that is empty or only whitespace counts as no query, so the browse section loads
    // instead.
    when (val result = if (state.value.discoveryQuery.isBlank()) {
      // Browsing never sends MULTI and falls back to MOVIE, while search below keeps the selected
      // type, MULTI included.
      repository.browse(state.value.discoverySection, state.value.discoveryMediaType.takeUnless { it == TmdbMediaType.MULTI } ?: TmdbMediaType.MOVIE, page)
    } else {
      repository.search(TmdbSearchRequest(state.value.discoveryMediaType, state.value.discoveryQuery, page))
    }) {
      is TmdbLoadResult.Available -> state.value = state.value.copy(
        discovery = if (append) (state.value.discovery + result.value.results).distinctBy { it.mediaType to it.id } else result.value.results,
        discoveryPage = result.value.page, discoveryNextPage = result.value.nextPage, loadState = ExploreLoadState.READY,
        message = if (result.freshness.fromCache) "Cached TMDB results · ${result.freshness.state.name.lowercase()}" else "Fresh TMDB results",
      )
      is TmdbLoadResult.Unavailable -> state.value = state.value.copy(loadState = ExploreLoadState.ERROR, errorMessage = result.failure.safeMessage)
    }
  }
}
