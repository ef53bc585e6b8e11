package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor

/** Refresh request for an item's timeline at a given generation, optionally at a server page. */
data class TimelineRefreshRequest(
    val item: ItemRef,
    val generationId: String,
    val serverPage: PageCursor?,
)
