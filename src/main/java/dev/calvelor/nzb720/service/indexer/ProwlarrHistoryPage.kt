/*
 * Carries one page of Prowlarr history entries, with its page number and whether another page
 * follows.
 */
package dev.calvelor.nzb720.service.indexer

data class ProwlarrHistoryPage(
    val entries: List<ProwlarrHistoryEntry>,
    val page: Int,
    val hasNextPage: Boolean,
)
