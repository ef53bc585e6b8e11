/*
 * Holds the filters and paging for a history query, validated whenever an instance is built,
 * including by copy.
 */
package dev.calvelor.nzb720.service.arr

data class ArrHistoryFilter(
    val itemId: Long? = null,
    val eventTypes: Set<String> = emptySet(),
    val downloadId: String? = null,
    val page: Int = 1,
    val pageSize: Int = 100
) {
    init {
        require(itemId == null || itemId >= 0) { "Item id cannot be negative" }
        // Page 1 is the first; zero throws IllegalArgumentException.
        require(page >= 1) { "Page is one based" }
        require(pageSize in 1..1000) { "Page size must be in 1..1000" }
    }
}
