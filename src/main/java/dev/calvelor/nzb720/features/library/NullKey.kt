/*
 * Singleton function that returns null for every argument, null included.
 */
package dev.calvelor.nzb720.features.library

private object NullKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
