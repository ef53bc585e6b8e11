/*
 * Asks for one page after an optional cursor, with 1 to 500 items.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.PageCursor

data class PageRequest(
    val cursor: PageCursor?,
    val pageSize: Int,
) {
    init {
        require(pageSize in 1..500) { "Page size must be in 1..500" }
    }
}
