/*
 * Pairs each Library switcher section with the ItemKind it browses and the label it shows, in
 * declaration order, which is also the order of its entries.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ItemKind

/** One browsable top-level spoke in the unified Library switcher. */
enum class ArrLibrarySection(val itemKind: ItemKind, val label: String) {
    MOVIES(ItemKind.MOVIE, "Movies"),
    SERIES(ItemKind.SERIES, "Series"),
    EPISODES(ItemKind.EPISODE, "Episodes"),
    ARTISTS(ItemKind.ARTIST, "Artists"),
    ALBUMS(ItemKind.ALBUM, "Albums"),
    AUTHORS(ItemKind.AUTHOR, "Authors"),
    BOOKS(ItemKind.BOOK, "Books"),
}
