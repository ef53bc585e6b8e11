/*
 * Searches stored entities locally and emits a single list of results to the collector.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.SyncScope
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<SearchResult>>.emitSearchLocal(
    repositories: IntegratedRepositories,
    query: SearchQuery,
) {
    // An empty sourceServices set means every configured service is searched.
    val selected =
        query.sourceServices.ifEmpty { repositories.configurations.list().map { it.serviceId }.toSet() }
    // An empty kinds set passes every entity; the sequence is lazy, so take stops once pageSize
    // non-null results exist.
    emit(
        repositories.readEntities(selected, SyncScope.Full)
            .asSequence()
            .filter { query.kinds.isEmpty() || it.ref.kind in query.kinds }
            .mapNotNull { entity -> entity.toSearchResult(query.text) }
            .take(query.pageSize)
            .toList(),
    )
}
