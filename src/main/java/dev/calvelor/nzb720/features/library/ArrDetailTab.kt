/*
 * Enumerates the tabs of an item detail view in declaration order, each with its display label.
 */
package dev.calvelor.nzb720.features.library

internal enum class ArrDetailTab(val label: String) {
    OVERVIEW("Overview"),
    HISTORY("History"),
    FILES_OR_SEASONS("Files / seasons"),
    SEARCH("Search"),
    SUBTITLES("Subtitles"),
    TMDB_REVIEWS("TMDB Reviews"),
    TMDB_SIMILAR("TMDB Similar"),
    TMDB_RECOMMENDED("TMDB Recommended"),
}
