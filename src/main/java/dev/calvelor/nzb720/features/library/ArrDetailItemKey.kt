/*
 * Turns a list index into the key computed from the item at that index.
 */
package dev.calvelor.nzb720.features.library

class ArrDetailItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
