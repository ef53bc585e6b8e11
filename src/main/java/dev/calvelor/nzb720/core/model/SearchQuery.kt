/*
 * Holds one search request and rejects invalid input as soon as it is built.
 */
package dev.calvelor.nzb720.core.model

data class SearchQuery(
    val text: String,
    val sourceServices: Set<ServiceId> = emptySet(),
    val kinds: Set<ItemKind> = emptySet(),
    val pageSize: Int = 50,
) {
    init {
        require(text.isNotBlank()) { "Search text cannot be blank" }
        // Both bounds are inclusive, so 1 and 200 pass while 0 or 201 throw.
        require(pageSize in 1..200) { "pageSize must be between 1 and 200" }
    }
}
