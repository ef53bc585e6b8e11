/*
 * Lists the four workspace tabs; each ordinal follows declaration order.
 */
package dev.calvelor.nzb720.features.indexer

internal enum class IndexerWorkspaceTab {
    INDEXERS,
    SEARCH,
    HISTORY,
    STATS,
}
