package dev.calvelor.nzb720.features.library

// Maps a lazy-list index to the key of the item at that position.
class ManagementItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the selector's result must be unique per item to serve as a
     * key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
