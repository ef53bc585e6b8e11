/*
 * Maps a grid index to the key of items[index] using the given key function.
 */
package dev.calvelor.nzb720.features.library

internal class SurfaceKey(
    private val key: (ArrSurface) -> Any,
    private val items: List<ArrSurface>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
