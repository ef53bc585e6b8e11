/*
 * Holds one page of search results from one service, with an optional cursor for the next page.
 */
package dev.calvelor.nzb720.core.model

data class SearchPage(
    val results: List<SearchResult>,
    val sourceServiceId: ServiceId,
    val nextPage: PageCursor?,
)
