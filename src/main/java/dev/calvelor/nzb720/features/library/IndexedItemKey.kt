/*
 * Adapts an (index, entry) key function to an index-only key by looking up items[index].
 */
package dev.calvelor.nzb720.features.library

private class IndexedItemKey(
    private val key: (Int, ArrLibraryEntry) -> Any,
    private val items: List<ArrLibraryEntry>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
