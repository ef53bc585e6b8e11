/*
 * Enumerates the two layouts a filter can hold; ArrLibraryFilter defaults to LIST.
 */
package dev.calvelor.nzb720.features.library

enum class ArrLibraryLayout {
    LIST,
    GRID,
}
