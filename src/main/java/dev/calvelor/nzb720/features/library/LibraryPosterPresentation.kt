/*
 * Names the two layouts in which a library poster can be shown.
 */
package dev.calvelor.nzb720.features.library

enum class LibraryPosterPresentation {
    LIST,
    CARD,
}
