/*
 * Holds one validated page of records, with one-based page numbers, and works out whether another
 * page follows.
 */
package dev.calvelor.nzb720.service.arr

data class ArrPage<T>(
    val records: List<T>,
    val page: Int,
    val pageSize: Int,
    val totalRecords: Int,
) {
    init {
        require(page >= 1) { "Page is one based" }
        require(pageSize >= 1) { "Page size must be positive" }
        require(totalRecords >= 0) { "Total records cannot be negative" }
    }

    /**
     * The Long product avoids Int overflow: with page 2, size 50 and 120 total, 100 < 120, so
     * nextPage is 3.
     */
    val hasNextPage: Boolean
        get() = page.toLong() * pageSize < totalRecords
    val nextPage: Int?
        get() = if (hasNextPage) page + 1 else null
}
