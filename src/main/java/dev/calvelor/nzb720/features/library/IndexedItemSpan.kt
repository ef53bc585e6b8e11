/*
 * Adapts an (index, entry) span function to the grid's index-based span callback. It looks up
 * items[index] and calls the function with the given span scope as its receiver.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpan(
    private val span: LazyGridItemSpanScope.(Int, ArrLibraryEntry) -> GridItemSpan,
    private val items: List<ArrLibraryEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(itemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        itemSpanScope.span(index, items[index])
}
