/*
 * Holds a name and value pair for a release. Construction fails for a malformed name or for a
 * value longer than 4096 characters.
 */
package dev.calvelor.nzb720.service.indexer

data class ReleaseAttribute(
    val name: String,
    val value: String,
) {
    init {
        require(ATTRIBUTE_NAME.matches(name)) { "Invalid release attribute name" }
        require(value.length <= MAX_ATTRIBUTE_VALUE) { "Release attribute is too large" }
    }

    private companion object {
        private val ATTRIBUTE_NAME = Regex("[A-Za-z][A-Za-z0-9._:-]{0,99}")
        private const val MAX_ATTRIBUTE_VALUE = 4096
    }
}
