package dev.calvelor.nzb720.features.library

// Maps a lazy-list index to the content type of the item at that position.
class ManagementItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null result means no specific content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
