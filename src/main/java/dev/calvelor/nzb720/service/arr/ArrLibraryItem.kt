/*
 * Wraps either an ArrMovie or an ArrSeries in one sealed type, so a when over it must handle
 * exactly these two cases.
 */
package dev.calvelor.nzb720.service.arr

/**
 * One library entry of either product, so a Radarr and a Sonarr library read through the same
 * call.
 */
sealed interface ArrLibraryItem {
    data class MovieItem(
        val movie: ArrMovie,
    ) : ArrLibraryItem

    data class SeriesItem(
        val series: ArrSeries,
    ) : ArrLibraryItem
}
