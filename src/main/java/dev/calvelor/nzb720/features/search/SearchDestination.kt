package dev.calvelor.nzb720.features.search

import dev.calvelor.nzb720.core.model.ItemRef

/** Where a search result leads when it is opened. */
sealed interface SearchDestination {
    /** The result's own item, shown by the item detail route. */
    data class Item(val item: ItemRef) : SearchDestination
}
