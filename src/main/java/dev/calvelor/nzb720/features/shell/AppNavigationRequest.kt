/*
 * Expresses a navigation request: open one item by reference, or search with a query string.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ItemRef

sealed interface AppNavigationRequest {
    data class Item(val ref: ItemRef) : AppNavigationRequest
    data class Search(val query: String) : AppNavigationRequest
}
