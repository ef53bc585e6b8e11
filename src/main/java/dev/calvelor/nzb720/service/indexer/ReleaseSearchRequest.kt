/*
 * Holds a release search's parameters and validates them on construction, throwing
 * IllegalArgumentException for blank queries, limits outside 1..200 or negative offsets.
 */
package dev.calvelor.nzb720.service.indexer

data class ReleaseSearchRequest(
    val query: String,
    val type: ReleaseSearchType = ReleaseSearchType.SEARCH,
    val indexerIds: Set<String> = emptySet(),
    val categoryIds: Set<Long> = emptySet(),
    val limit: Int = 50,
    val offset: Int = 0,
) {
    init {
        require(query.isNotBlank()) { "Release query cannot be blank" }
        require(limit in 1..200) { "Release search limit must be 1..200" }
        require(offset >= 0) { "Release search offset cannot be negative" }
        // Same pattern as asSafeIdentifierOrNull, but IDs are not lowercased.
        require(indexerIds.all { it.matches(Regex("[A-Za-z0-9._-]{1,120}")) }) { "Invalid indexer ID" }
    }
}
