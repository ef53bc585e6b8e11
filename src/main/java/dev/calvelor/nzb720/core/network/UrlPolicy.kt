/*
 * Screens endpoint paths and query keys for directory traversal and embedded credentials; path
 * checks throw UrlPolicyViolation, while the query check returns true. Credential checks strip
 * '+', percent-decode three times, then lowercase and drop '_' and '-', so "%2561pi_Key" becomes
 * "apikey" and matches CREDENTIAL_QUERY_KEYS.
 */
package dev.calvelor.nzb720.core.network

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private const val MAX_QUERY_DECODE_PASSES = 3

private val ENCODED_TRAVERSAL = Regex("(?i)%(2e|2f|5c)")

private val CREDENTIAL_QUERY_KEYS = setOf(
    "apikey", "token", "accesstoken", "refreshtoken", "password",
    "passwd", "cookie", "authorization", "session", "jsessionid",
    "sessionid", "sid", "jwt",
    "signature", "credential", "clientsecret",
)

internal fun rejectEndpointPathTraversal(path: String) {
    // Checks the undecoded path: any %2e, %2f or %5c in either case is refused, as are literal "."
    // and ".." segments.
    if (ENCODED_TRAVERSAL.containsMatchIn(path) ||
        path.split('/').any { it == "." || it == ".." }
    ) {
        throw UrlPolicyViolation(
            "URL paths cannot traverse directories or use encoded separators",
        )
    }
}

internal fun rejectCredentialBearingEndpointPath(path: String) {
    var decoded = path
    repeat(MAX_QUERY_DECODE_PASSES) {
        decoded = runCatching {
            // A malformed escape such as "%zz" fails decoding and is reported as a violation
            // rather than passed through.
            URLDecoder.decode(decoded.replace("+", ""), StandardCharsets.UTF_8.name())
        }.getOrElse {
            throw UrlPolicyViolation("Endpoint base path has malformed encoding")
        }
    }
    if (decoded.contains(';')) {
        throw UrlPolicyViolation("Endpoint base paths cannot contain matrix parameters")
    }

    // Empty segments are skipped. A segment is flagged if its normalized key before '=' is listed,
    // if it has a credential word followed by '=' or ':', or if it is 32 or more hex digits.
    val credentialLike = decoded.split('/').filter(String::isNotEmpty).any { segment ->
        val key = segment.substringBefore('=')
            .lowercase()
            .replace("_", "")
            .replace("-", "")
        key in CREDENTIAL_QUERY_KEYS ||
            segment.contains(
                Regex("(?i)(?:api[_-]?key|access[_-]?token|client[_-]?secret|password|session|jsessionid|signature|credential)[=:]"),
            ) ||
            segment.matches(Regex("[A-Fa-f0-9]{32,}"))
    }
    if (credentialLike) {
        throw UrlPolicyViolation("Credentials cannot be embedded in an endpoint base path")
    }
}

/** True when any query key, after repeated URL decoding, names a credential or cannot be decoded. */
internal fun String?.hasCredentialLikeQueryKey(): Boolean {
    val query = this ?: return false
    return query.split('&').any { parameter ->
        var key = parameter.substringBefore('=')
        repeat(MAX_QUERY_DECODE_PASSES) {
            key = runCatching {
                URLDecoder.decode(key.replace("+", ""), StandardCharsets.UTF_8.name())
            }.getOrElse { return@any true }
        }
        key.lowercase().replace("_", "").replace("-", "") in CREDENTIAL_QUERY_KEYS
    }
}
