/*
 * Adapts a per-item content-type function to an index lookup by calling contentType on
 * items[index].
 */
package dev.calvelor.nzb720.features.library

class ArrDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
