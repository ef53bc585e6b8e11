/*
 * Holds a path relative to an endpoint and validates it on construction, so it cannot carry an
 * authority, a fragment, credential-like query keys or path traversal. fromServerValue accepts
 * relative or absolute server values and strips the binding's base path from same-origin absolute
 * URLs. Both factories return null instead of throwing.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointUrlPolicy
import dev.calvelor.nzb720.core.network.hasCredentialLikeQueryKey
import java.net.URI

data class EndpointReleaseLocator(val relativePath: String) {
    init {
        validateRelative(relativePath)
    }

    companion object {
        fun fromRelative(value: String): EndpointReleaseLocator? = runCatching { EndpointReleaseLocator(value) }.getOrNull()

        fun fromServerValue(binding: EndpointBinding, value: String): EndpointReleaseLocator? {
            val trimmed = value.trim()
            val parsed = runCatching { URI(trimmed) }.getOrNull() ?: return null
            // Relative values skip the origin and base-path checks and rely only on constructor
            // validation.
            if (!parsed.isAbsolute) return fromRelative(trimmed)
            if (parsed.userInfo != null || parsed.rawFragment != null) return null
            if (!EndpointUrlPolicy.sameOrigin(binding.origin, parsed)) return null
            if (parsed.rawQuery.hasCredentialLikeQueryKey()) return null
            val parsedPath = parsed.rawPath ?: return null
            val prefix = binding.basePath.trimEnd('/')
            // For example, base path /api/ gives prefix /api: /api/dl/1 is accepted, /apix/dl is
            // rejected, and /api alone becomes "/".
            if (prefix.isNotEmpty() && parsedPath != prefix && !parsedPath.startsWith("$prefix/")) return null
            val relativePath = parsedPath.removePrefix(prefix).ifEmpty { "/" }
            return runCatching {
                EndpointReleaseLocator(relativePath + parsed.rawQuery?.let { "?$it" }.orEmpty())
            }.getOrNull()
        }

        /**
         * Matches percent-encoded dot, slash and backslash in either case, so encoded traversal is
         * rejected without decoding the path.
         */
        private val ENCODED_TRAVERSAL = Regex("(?i)%(2e|2f|5c)")

        private fun validateRelative(value: String) {
            val uri = URI(value)
            require(!uri.isAbsolute && uri.rawAuthority == null && uri.userInfo == null && uri.rawFragment == null) {
                "Release locator must be endpoint-relative"
            }
            val path = uri.rawPath ?: throw IllegalArgumentException("Release locator needs a path")
            // A path starting with // would be read as a network authority, so exactly one leading
            // slash is required.
            require(path.startsWith('/') && !path.startsWith("//")) { "Release locator needs one leading slash" }
            require(path.split('/').none { it == "." || it == ".." } && !ENCODED_TRAVERSAL.containsMatchIn(path)) { "Release locator cannot traverse paths" }
            require(!uri.rawQuery.hasCredentialLikeQueryKey()) { "Release locator cannot contain credentials" }
        }
    }
}
