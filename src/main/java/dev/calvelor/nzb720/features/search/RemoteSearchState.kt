package dev.calvelor.nzb720.features.search

/** resultCount counts the deduplicated results gathered so far. */
data class RemoteSearchState(
    val status: RemoteSearchStatus,
    val resultCount: Int = 0,
)
