/*
 * Content-type function that ignores its item and always returns null.
 */
package dev.calvelor.nzb720.features.library

object ManagementNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
