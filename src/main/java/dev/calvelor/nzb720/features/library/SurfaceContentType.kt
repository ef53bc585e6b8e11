/*
 * Maps a grid index to the content type of items[index] using the given function.
 */
package dev.calvelor.nzb720.features.library

internal class SurfaceContentType(
    private val contentType: (ArrSurface) -> Any?,
    private val items: List<ArrSurface>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
