/*
 * Lists the kinds of placeholder shown in place of a poster image.
 */
package dev.calvelor.nzb720.features.library

internal enum class PlaceholderKind {
    LOADING,
    MISSING,
    ERROR,
}
