/*
 * Models a deferred navigation target, either one service item identified by ids or a free-text
 * search.
 */
package dev.calvelor.nzb720

sealed interface PendingNavigationRequest {
    data class Item(
        val service: String,
        val kind: String,
        val localServiceId: String,
        val remoteId: String,
    ) : PendingNavigationRequest

    data class Search(val query: String) : PendingNavigationRequest
}
