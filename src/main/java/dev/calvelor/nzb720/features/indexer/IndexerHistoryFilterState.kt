/*
 * Holds the history filter inputs, defaulting to page 1, blank strings and a null success.
 */
package dev.calvelor.nzb720.features.indexer

data class IndexerHistoryFilterState(
    val page: Int = 1,
    val indexerId: String = "",
    val event: String = "",
    val success: Boolean? = null,
    val downloadId: String = ""
)
