/*
 * Collects what the indexer workspace screen shows into one value: the tab, the query and
 * releases, the indexer and stats lists, the history with its filter and next-page flag, the load
 * phase with its error, the usenet and torrent dispatch targets, and the send and detail messages.
 */
package dev.calvelor.nzb720.features.indexer

import dev.calvelor.nzb720.service.indexer.ReleaseCandidate
import dev.calvelor.nzb720.service.indexer.TorrentDispatchTarget
import dev.calvelor.nzb720.service.indexer.UsenetDispatchTarget

/**
 * The defaults give an idle search tab with nothing loaded and nothing being sent.
 */
internal data class IndexerSearchUiState(
    val tab: IndexerWorkspaceTab = IndexerWorkspaceTab.SEARCH,
    val query: String = "",
    val releases: List<ReleaseCandidate> = emptyList(),
    val indexers: List<String> = emptyList(),
    val stats: List<String> = emptyList(),
    val history: List<IndexerHistoryRow> = emptyList(),
    val historyFilter: IndexerHistoryFilterState = IndexerHistoryFilterState(),
    val historyHasNextPage: Boolean = false,
    val state: IndexerLoadState = IndexerLoadState.IDLE,
    val error: String? = null,
    val targets: List<UsenetDispatchTarget> = emptyList(),
    val torrentTargets: List<TorrentDispatchTarget> = emptyList(),
    val isSending: Boolean = false,
    val sendMessage: String? = null,
    val detailMessage: String? = null
)
