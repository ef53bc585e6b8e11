/*
 * Runs a text lookup on one arr instance and emits at most one page of search results. A service
 * outside a non-empty source filter emits nothing. A failed lookup throws ArrRefreshException. An
 * unrequested item kind yields an empty page. Otherwise the lookup items become results that offer
 * add and search.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<SearchPage>.emitSearchPages(
    adapter: ArrServiceAdapter,
    query: SearchQuery,
) {
    // An empty source list means every service takes part.
    if (query.sourceServices.isNotEmpty() && adapter.serviceId !in query.sourceServices) return
    val response = when (val result = adapter.repository.api.lookup(query.text)) {
        is ArrApiResult.Failure -> throw ArrRefreshException(result.failure)
        is ArrApiResult.Success -> result.value
    }
    // Any product other than Radarr is treated as a series source.
    val expectedKind = if (adapter.connection.product == ArrProduct.RADARR) ItemKind.MOVIE else ItemKind.SERIES
    // The lookup has already run by this point, so a kind mismatch still makes one API call.
    if (query.kinds.isNotEmpty() && expectedKind !in query.kinds) {
        emit(SearchPage(emptyList(), adapter.serviceId, null))
        return
    }
    val results = response.take(query.pageSize).map { item ->
        // Prefer the external database id, falling back to the instance's own id.
        val remoteId = if (expectedKind == ItemKind.MOVIE) {
            item.long("tmdbId") ?: item.long("id")
        } else {
            item.long("tvdbId") ?: item.long("id")
        }
        val ref = remoteId?.let { ItemRef(adapter.serviceId, expectedKind, RemoteId(it.toString())) }
        val title = item.string("title") ?: "Untitled"
        // Year 2010 with overview "Plot" gives "2010 · Plot"; with neither value, the subtitle is
        // null.
        val subtitle = listOfNotNull(item.int("year")?.toString(), item.string("overview")).joinToString(" · ").ifBlank { null }
        SearchResult(ref, adapter.serviceId, title, subtitle, adapter.clock.instant(), false, setOf(ActionType.ADD, ActionType.SEARCH))
    }
    emit(SearchPage(results, adapter.serviceId, null))
}
