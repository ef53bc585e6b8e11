/*
 * Checks presentation strings before they are stored: display text, status and event codes, and
 * relative artwork paths. Each validator throws IllegalArgumentException from the first require
 * that fails and otherwise returns normally. The patterns are compiled once in the object, and
 * containsCredentialLikeKey checks key names against a fixed set.
 */
package dev.calvelor.nzb720.core.storage.presentation

import java.net.URI

object PresentationIngressPolicy {
    /**
     * The limit is counted in UTF-8 bytes, not characters, so 8192 ASCII characters pass but 4097
     * two-byte characters (8194 bytes) fail.
     */
    const val MAX_FIELD_BYTES = 8 * 1024

    private val credentialPair = Regex(
        "(?i)(authorization|proxy-authorization|set-cookie|cookie|api[_-]?key|access[_-]?token|" +
            "refresh[_-]?token|password|passwd|passkey|client[_-]?secret|session|sid|jwt|signature|" +
            "credential)\\s*[:=]",
    )
    private val authorizationScheme = Regex("(?i)\\b(?:bearer|basic)\\s+[A-Za-z0-9._~+/=-]{8,}")
    private val credentialUrl = Regex("(?i)https?://[^\\s/@:]+:[^\\s/@]+@")
    private val jwt = Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}(?:\\.[A-Za-z0-9_-]{8,})?\\b")
    /**
     * Any run of 32 or more letters, digits, underscores or hyphens not bordered by such a
     * character counts as a token, so a 32-character hex hash in display text is rejected too.
     */
    private val standaloneToken = Regex("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{32,}(?![A-Za-z0-9_-])")
    /**
     * Used with matches, so the whole string must fit: 1 to 64 characters, starting with an
     * uppercase letter. "DOWNLOADING_2" passes and "downloading" fails.
     */
    private val code = Regex("[A-Z][A-Z0-9_]{0,63}")

    fun validateDisplayText(value: String, field: String) {
        require(value.isNotBlank()) { "$field cannot be blank" }
        require(value.toByteArray(Charsets.UTF_8).size <= MAX_FIELD_BYTES) { "$field exceeds its size limit" }
        // Only NUL, CR and LF are refused here; a tab or other control character passes this step.
        require(value.none { it == '\u0000' || it == '\r' || it == '\n' }) { "$field contains control data" }
        require(
            listOf(credentialPair, authorizationScheme, credentialUrl, jwt, standaloneToken)
                .none { it.containsMatchIn(value) },
        ) { "$field contains credential-like data" }
    }

    fun validateCode(value: String) {
        require(code.matches(value)) { "Presentation code is invalid" }
    }

    fun validateRelativeCandidate(value: String) {
        // A leading "//" would be read as a host reference, so only a single leading slash is
        // accepted.
        require(value.startsWith('/') && !value.startsWith("//")) { "Artwork candidate must be relative" }
        require(
            '\\' !in value &&
                '?' !in value &&
                '#' !in value &&
                '@' !in value,
        ) { "Artwork candidate contains forbidden URL data" }
        // This refuses percent-encoded dot, slash, backslash and percent; "%25" also covers
        // double-encoded forms.
        require(!Regex("(?i)%2e|%2f|%5c|%25").containsMatchIn(value)) {
            "Artwork candidate contains encoded traversal"
        }
        // Only segments that are exactly "." or ".." fail, so "/a/..b" passes.
        require(value.split('/').none { it == "." || it == ".." }) { "Artwork candidate traverses directories" }
        // A parse failure is rethrown as IllegalArgumentException, so callers see the same
        // exception type as from every other check.
        val uri = runCatching { URI(value) }.getOrElse { throw IllegalArgumentException("Artwork candidate is malformed") }
        require(!uri.isAbsolute && uri.rawAuthority == null && uri.rawQuery == null && uri.rawFragment == null) {
            "Artwork candidate is not relative"
        }
    }

    /**
     * The key is lowercased and hyphens become underscores before an exact match. "Api-Key"
     * becomes "api_key" and returns true; "X-Api-Key" becomes "x_api_key" and returns false.
     */
    fun containsCredentialLikeKey(key: String): Boolean =
        key.lowercase().replace('-', '_') in setOf(
            "authorization",
            "proxy_authorization",
            "cookie",
            "set_cookie",
            "api_key",
            "apikey",
            "access_token",
            "refresh_token",
            "password",
            "passwd",
            "passkey",
            "client_secret",
            "session",
            "session_id",
            "sid",
            "jwt",
            "signature",
            "credential",
        )
}
