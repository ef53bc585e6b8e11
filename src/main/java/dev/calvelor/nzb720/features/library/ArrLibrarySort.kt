/*
 * Defines the Library sort orders: by title or release date, ascending or descending.
 */
package dev.calvelor.nzb720.features.library

enum class ArrLibrarySort {
    TITLE_ASC, TITLE_DESC, RELEASE_DATE_ASC, RELEASE_DATE_DESC;
}
