/*
 * Records which of three search kinds an indexer offers and maps each ReleaseSearchType to its
 * matching flag.
 */
package dev.calvelor.nzb720.service.indexer

data class IndexerCapabilities(
    val supportsSearch: Boolean,
    val supportsTvSearch: Boolean,
    val supportsMovieSearch: Boolean,
) {
    fun supports(type: ReleaseSearchType): Boolean = when (type) {
        ReleaseSearchType.SEARCH -> supportsSearch
        ReleaseSearchType.TV -> supportsTvSearch
        ReleaseSearchType.MOVIE -> supportsMovieSearch
    }
}
