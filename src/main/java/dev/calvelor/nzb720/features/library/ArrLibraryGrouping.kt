/*
 * Enumerates the grouping choices a filter can hold; ArrLibraryFilter defaults to NONE.
 */
package dev.calvelor.nzb720.features.library

enum class ArrLibraryGrouping {
    NONE,
    SOURCE,
    YEAR,
    STATUS,
}
