/*
 * Carries the fields for adding a collection, with every field but title optional.
 */
package dev.calvelor.nzb720.service.arr

data class ArrCollectionRequest(
    val title: String,
    val tmdbId: Long? = null,
    val monitored: Boolean? = null,
    val qualityProfileId: Long? = null,
    val rootFolderPath: String? = null,
    val searchOnAdd: Boolean = false
) {
    init {
        // Blank or whitespace-only titles throw IllegalArgumentException at construction.
        require(title.isNotBlank()) { "Collection title cannot be blank" }
    }
}
