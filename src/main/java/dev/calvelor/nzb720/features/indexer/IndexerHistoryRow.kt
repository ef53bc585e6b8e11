/*
 * Holds one history entry, where the indexer name and the success outcome may be null.
 */
package dev.calvelor.nzb720.features.indexer

data class IndexerHistoryRow(
    val id: String,
    val title: String,
    val event: String,
    val indexer: String?,
    val succeeded: Boolean?
)
