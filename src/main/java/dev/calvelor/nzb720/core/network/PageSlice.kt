/*
 * One fetched page with the cursor for the next; a known total may not be smaller than this page.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.PageCursor

data class PageSlice<T>(
    val values: List<T>,
    val nextCursor: PageCursor?,
    val totalRecords: Int? = null,
) {
    init {
        require(totalRecords == null || totalRecords >= values.size) {
            "Total records cannot be smaller than this page"
        }
    }
}
