/*
 * Declares the paged event fetch that an adapter supplies for timelines.
 */
package dev.calvelor.nzb720.core.adapter

import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor

/** An adapter that can page through the history of one item; a null page is the newest. */
interface TimelineSource {
    suspend fun events(item: ItemRef, page: PageCursor?): EventPage
}
