/*
 * Validates an endpoint path when constructed, so it can only be empty or start with a single
 * slash, with no query, fragment, backslash, or "." or ".." segments.
 */
package dev.calvelor.nzb720.core.model

data class EndpointPath(val value: String) {
    init {
        require(value.isEmpty() || value.startsWith('/')) {
            "Endpoint path must be empty or start with /"
        }
        require(!value.startsWith("//")) { "Endpoint path cannot specify an authority" }
        require(value.none { it == '?' || it == '#' || it == '\\' }) {
            "Endpoint path cannot contain query, fragment, or backslash"
        }
        val segments = value.split('/')
        // Only whole segments are checked, so "/a/../b" fails but "/a..b" passes.
        require(segments.none { it == "." || it == ".." }) { "Endpoint path cannot traverse directories" }
    }

    fun normalized(): String {
        // Drops trailing slashes, so "/api/" becomes "/api" and "/" becomes empty.
        val trimmed = value.trimEnd('/')
        return trimmed.ifEmpty { "" }
    }
}
