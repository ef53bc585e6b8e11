package dev.calvelor.nzb720.service.media

/** One page of watch history. */
data class TautulliHistoryPage(
    val entries: List<TautulliHistoryEntry>,
    val totalRecords: Int,
    /** Rows that pass the query's filters. */
    val filteredRecords: Int,
    /** Next page to request, or null when there is none. */
    val next: TautulliHistoryQuery?,
)
