/*
 * Holds a parsed deep link, either a search query or a service item path.
 */
package dev.calvelor.nzb720

sealed interface DeepLinkRoute {
    data class Search(val query: String) : DeepLinkRoute
    data class Item(val service: String, val kind: String, val localServiceId: String, val remoteId: String) : DeepLinkRoute
}
