package dev.calvelor.nzb720.features.library

private class IndexedItemType(
    private val items: List<ArrLibraryEntry>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The item is still read, but no content type is assigned.
        items[index]
        // A null content type puts every entry in one shared reuse pool.
        return null
    }
}
