/*
 * A content-type function that returns null for every item it is given.
 */
package dev.calvelor.nzb720.features.library

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
