/*
 * Scrubs diagnostic text with six regex passes in a fixed order, each replacing matches with
 * <redacted>. Header lines, credential pairs and query parameters keep their names, while auth
 * schemes, absolute paths and long token-like runs are replaced whole.
 */
package dev.calvelor.nzb720.core.security

object DefaultDiagnosticRedactor : DiagnosticRedactor {
    private val sensitiveHeader = Regex(
        """(?im)^(authorization|proxy-authorization|cookie|set-cookie|x-api-key|x-transmission-session-id)\s*:\s*[^\r\n]*$""",
    )
    private val credentialPair = Regex(
        """(?i)\b(cookie|set-cookie|x-api-key|x-transmission-session-id|api[_-]?key|token|access[_-]?token|refresh[_-]?token|password|passwd|secret)\s*[:=]\s*([^\s,;]+)""",
    )
    private val authorizationScheme = Regex("""(?i)\b(?:bearer|basic)\s+[A-Za-z0-9._~+/=-]+""")
    private val query = Regex("""([?&][^\s=&#]+)=([^\s&#]+)""")
    private val absolutePath = Regex("""(?<![A-Za-z0-9._-])/(?:[^\s?#]+)""")
    private val tokenLike = Regex("""\b[A-Za-z0-9_-]{24,}\b""")

    override fun redact(untrustedText: String): String {
        var output = sensitiveHeader.replace(untrustedText) { match -> "${match.groupValues[1]}: <redacted>" }
        output = authorizationScheme.replace(output, "<redacted>")
        output = credentialPair.replace(output) { match -> "${match.groupValues[1]}=<redacted>" }
        output = query.replace(output) { match -> "${match.groupValues[1]}=<redacted>" }
        // A slash directly after a letter, digit, dot, underscore or hyphen is not matched, so
        // "a/b" survives but " /etc/x" is replaced.
        output = absolutePath.replace(output, "<redacted>")
        return tokenLike.replace(output, "<redacted>")
    }
}
