/*
 * The local search contract: sources, connectivity and cache matches, each delivered as a Flow.
 */
package dev.calvelor.nzb720.features.search

import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult
import kotlinx.coroutines.flow.Flow

/** The local side of search; remote services are searched through their adapters. */
interface SearchRepository {
    /**
     * SearchScreen offers only the enabled sources from this list as chips.
     */
    fun observeSources(): Flow<List<SearchSource>>

    fun observeNetworkState(): Flow<SearchNetworkState>

    /** Matches in the local cache; emits again when the cache changes. */
    fun searchLocal(query: SearchQuery): Flow<List<SearchResult>>
}
