package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.PageCursor

/** Rejects repeated cursors because an endpoint cannot make forward progress by returning one. */
class PaginationGuard {
    /**
     * Cursors are compared by their opaque value; the set grows until reset.
     */
    private val visited = mutableSetOf<String>()

    /**
     * A null cursor, the first page, is always accepted and never recorded.
     */
    fun accept(cursor: PageCursor?): Boolean = cursor == null || visited.add(cursor.opaqueValue)

    fun reset() = visited.clear()
}
