/*
 * Wraps a paging token that is checked once, when it is constructed.
 */
package dev.calvelor.nzb720.core.model

data class PageCursor(val opaqueValue: String) {
    init {
        // The require calls throw IllegalArgumentException for blank text or for text longer than
        // 4096 characters, such as 4097.
        require(opaqueValue.isNotBlank()) { "Page cursor cannot be blank" }
        require(opaqueValue.length <= 4096) { "Page cursor is too large" }
    }
}
