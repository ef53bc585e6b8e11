package dev.calvelor.nzb720.features.search

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId

/**
 * Local results and per-service remote results are kept apart, so a slow service never hides what
 * the cache already found. Empty selectedKinds means every kind.
 */
data class SearchUiState(
    val query: String = "",
    val sources: List<SearchSource> = emptyList(),
    val selectedServiceIds: Set<ServiceId> = emptySet(),
    val selectedKinds: Set<ItemKind> = emptySet(),
    val networkState: SearchNetworkState = SearchNetworkState.UNKNOWN,
    val results: List<SearchResult> = emptyList(),
    val remoteResults: Map<ServiceId, List<SearchResult>> = emptyMap(),
    val remoteStates: Map<ServiceId, RemoteSearchState> = emptyMap(),
    val isSearching: Boolean = false,
    val hasError: Boolean = false,
)
