/*
 * Shortens a URL string for display. A parseable absolute URI is cut to lowercased scheme, host
 * and optional port. Any other string loses its query and fragment and has slash-started path runs
 * replaced with the redaction marker.
 */
package dev.calvelor.nzb720.core.security

import java.net.URI

object NoSecretsInLogs {
    const val REDACTED = "<redacted>"
    /**
     * A slash not preceded by a letter, digit, dot, underscore or hyphen, up to whitespace, ? or
     * #, so "see /api/key now" becomes "see <redacted> now".
     */
    private val absolutePath = Regex("""(?<![A-Za-z0-9._-])/(?:[^\s?#]+)""")

    fun sanitizeUrlForDisplay(raw: String): String = try {
        val uri = URI.create(raw)
        if (uri.isAbsolute) buildString {
            append(uri.scheme.lowercase())
            append("://")
            append(uri.host ?: "<invalid-host>")
            if (uri.port != -1) append(":${uri.port}")
        } else {
            raw.substringBefore('?').substringBefore('#').replace(absolutePath, REDACTED)
        }
    } catch (e: IllegalArgumentException) {
        raw.substringBefore('?').substringBefore('#').replace(absolutePath, REDACTED)
    }
}
