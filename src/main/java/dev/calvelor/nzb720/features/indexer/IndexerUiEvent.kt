/*
 * Defines every action the indexer screen can raise as one sealed set, so a `when` over
 * `IndexerUiEvent` can cover each case without an `else` branch. Each event carries only the data
 * its action needs, such as a query, a history filter or a release with its send target.
 */
package dev.calvelor.nzb720.features.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.indexer.ReleaseCandidate
import dev.calvelor.nzb720.service.indexer.ReleaseSendOptions

sealed interface IndexerUiEvent {
    data class Search(
        val query: String,
    ) : IndexerUiEvent

    data class LoadHistory(
        val filter: IndexerHistoryFilterState,
    ) : IndexerUiEvent

    data class InspectDetails(
        val release: ReleaseCandidate,
    ) : IndexerUiEvent

    data class SendDirect(
        val release: ReleaseCandidate,
        val targetServiceId: ServiceId,
        val options: ReleaseSendOptions,
    ) : IndexerUiEvent

    data class SendTorrent(
        val release: ReleaseCandidate,
        val targetServiceId: ServiceId,
        val category: String?,
    ) : IndexerUiEvent

    /**
     * Unlike the other two send events, this one names no target service and carries only the
     * release.
     */
    data class SendViaProwlarr(
        val release: ReleaseCandidate,
    ) : IndexerUiEvent

    data class SearchAgain(
        val history: IndexerHistoryRow,
    ) : IndexerUiEvent
}
