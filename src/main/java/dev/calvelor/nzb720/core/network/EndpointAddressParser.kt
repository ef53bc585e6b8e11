/*
 * Turns a typed endpoint address into an EndpointBinding with a canonical origin and a normalized
 * base path, throwing UrlPolicyViolation for anything the URL policy refuses. parseUnchecked trims
 * and parses the address and checks the scheme, absoluteness and forbidden parts. It then
 * canonicalizes the authority through canonicalAuthority, or canonicalIpv6Authority for bracketed
 * literals, and the path through normalizeEnteredBasePath. Last, EndpointUrlPolicy.validateBinding
 * runs. validateCanonicalOrigin reuses the same authority canonicalization to confirm an existing
 * origin is already in canonical form.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.IDN
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

object EndpointAddressParser {
    /**
     * The trust record is withheld from fromAddress and attached to the resulting binding only
     * afterwards, through copy.
     */
    fun parseBinding(
        serviceId: ServiceId,
        endpointId: EndpointId,
        address: String,
        trustRecordId: String? = null,
        cleartextOptIn: Boolean = false,
    ): EndpointBinding = CredentialFreeEndpoint.fromAddress(
        serviceId,
        endpointId,
        EndpointRole.PRIMARY,
        0,
        address,
        cleartextOptIn = cleartextOptIn,
        trustRecordId = null,
    ).toBinding().copy(trustRecordId = trustRecordId)

    internal fun parseUnchecked(
        serviceId: ServiceId,
        endpointId: EndpointId,
        address: String,
        trustRecordId: String? = null,
        cleartextOptIn: Boolean = false,
    ): EndpointBinding {
        val canonical = address.trim()
        val uri = try {
            URI(canonical)
        } catch (_: Exception) {
            throw UrlPolicyViolation("Endpoint address is malformed")
        }

        val scheme = uri.scheme?.lowercase()
        // Input without a scheme, such as "example.org", gives a null scheme, which is not in the
        // set and is rejected here. Plain "http" passes only when cleartextOptIn is set.
        if (scheme !in setOf("https", "http") || scheme == "http" && !cleartextOptIn) {
            throw UrlPolicyViolation("Only HTTPS endpoints are allowed unless HTTP is explicitly enabled")
        }
        if (!uri.isAbsolute || uri.isOpaque || uri.rawAuthority.isNullOrBlank()) {
            throw UrlPolicyViolation("Endpoint requires an absolute HTTP(S) origin")
        }
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
            throw UrlPolicyViolation("Endpoint addresses cannot include credentials, query strings, or fragments")
        }

        // requireNotNull cannot throw here, because the check above already rejected a null or
        // blank raw authority.
        val authority = canonicalAuthority(requireNotNull(uri.rawAuthority))
        val basePath = normalizeEnteredBasePath(uri.rawPath.orEmpty())
        val origin = try {
            // The origin holds only scheme, host and port; a port of -1 leaves the port out of the
            // URI.
            URI(scheme, null, authority.host, authority.port, null, null, null)
        } catch (_: URISyntaxException) {
            throw UrlPolicyViolation("Endpoint host is not a valid URI host")
        }
        val binding = EndpointBinding(
            endpointId = endpointId,
            serviceId = serviceId,
            origin = origin,
            basePath = basePath,
            cleartextOptIn = cleartextOptIn,
            trustRecordId = trustRecordId,
        )
        // The binding is returned only if the policy check accepts it.
        EndpointUrlPolicy.validateBinding(binding)
        return binding
    }

    internal fun validateCanonicalOrigin(origin: URI) {
        val rawAuthority = origin.rawAuthority
            ?: throw UrlPolicyViolation("Endpoint requires an absolute host origin")
        val canonical = canonicalAuthority(rawAuthority)
        // For example, "Example.com:443" canonicalizes to "example.com:443", so the rendered text
        // differs from the raw text and the origin is rejected.
        if (canonical.rendered != rawAuthority ||
            origin.host != canonical.host ||
            origin.port != canonical.port
        ) {
            throw UrlPolicyViolation("Endpoint origin is not canonical")
        }
    }

    private fun canonicalAuthority(value: String): CanonicalAuthority {
        // An '@' would mean user info inside the authority.
        if (value.any(Char::isWhitespace) || value.contains('\\') || '@' in value) {
            throw UrlPolicyViolation("Endpoint authority is invalid")
        }
        if (value.startsWith('[')) return canonicalIpv6Authority(value)
        // Once brackets are ruled out, more than one colon means an unbracketed IPv6 literal such
        // as "::1".
        if ('[' in value || ']' in value || value.count { it == ':' } > 1) {
            throw UrlPolicyViolation("IPv6 endpoint literals must be bracketed")
        }

        // The last colon splits host from port: "example.com:8080" gives port 8080, and
        // "example.com" gives -1.
        val separator = value.lastIndexOf(':')
        val rawHost = if (separator >= 0) value.substring(0, separator) else value
        val port = if (separator >= 0) parsePort(value.substring(separator + 1)) else -1
        if (rawHost.isBlank() || '%' in rawHost) {
            throw UrlPolicyViolation("Endpoint host is invalid")
        }
        val unicode = try {
            // STD3 rules reject host characters outside letters, digits and hyphens, and non-ASCII
            // labels come back in ASCII form.
            IDN.toASCII(rawHost, IDN.USE_STD3_ASCII_RULES)
        } catch (_: IllegalArgumentException) {
            throw UrlPolicyViolation("Endpoint host is invalid")
        }
        // A single trailing dot is dropped below, so "example.com." becomes "example.com", but two
        // trailing dots are refused.
        if (unicode.endsWith("..")) throw UrlPolicyViolation("Endpoint host is invalid")
        val host = unicode.removeSuffix(".").lowercase()
        if (host.isBlank() || host.length > MAX_DNS_NAME_LENGTH) {
            throw UrlPolicyViolation("Endpoint host is invalid")
        }
        return CanonicalAuthority(host, port, renderAuthority(host, port))
    }

    private fun canonicalIpv6Authority(value: String): CanonicalAuthority {
        val end = value.indexOf(']')
        // The bound rejects both a missing ']' (index -1) and an empty "[]" (index 1).
        if (end <= 1) throw UrlPolicyViolation("IPv6 endpoint literal is invalid")
        val host = value.substring(0, end + 1)
        val suffix = value.substring(end + 1)
        val port = when {
            suffix.isEmpty() -> -1
            suffix.startsWith(':') -> parsePort(suffix.substring(1))
            else -> throw UrlPolicyViolation("IPv6 endpoint authority is invalid")
        }

        val literal = host.substring(1, host.length - 1)
        if (':' !in literal) throw UrlPolicyViolation("IPv6 endpoint literal is invalid")
        val parsed = try {
            URI("https://$host")
        } catch (_: URISyntaxException) {
            throw UrlPolicyViolation("IPv6 endpoint literal is invalid")
        }
        // The bracketed literal must survive URI parsing unchanged.
        if (parsed.host != host || parsed.rawAuthority != host) {
            throw UrlPolicyViolation("IPv6 endpoint literal is invalid")
        }
        return CanonicalAuthority(host, port, renderAuthority(host, port))
    }

    private fun parsePort(value: String): Int {
        // The digit-only check refuses signed text such as "+80", which toIntOrNull would accept.
        // Overflowing digits give null, and port 0 falls outside the range.
        if (value.isEmpty() || !value.all { it in '0'..'9' }) {
            throw UrlPolicyViolation("Endpoint port is invalid")
        }
        val port = value.toIntOrNull()
        if (port == null || port !in 1..65_535) {
            throw UrlPolicyViolation("Endpoint port is invalid")
        }
        return port
    }

    private fun normalizeEnteredBasePath(value: String): String {
        // A trailing slash is trimmed, so "/api/" becomes "/api", while an empty path or "/" both
        // give "/".
        if (value.isEmpty() || value == "/") return "/"
        if (!value.startsWith('/') || value.startsWith("//") || value.contains('\\')) {
            throw UrlPolicyViolation("Endpoint proxy path is invalid")
        }
        rejectEndpointPathTraversal(value)
        return value.trimEnd('/').ifEmpty { "/" }
    }

    /**
     * For example, ("example.com", 8443) renders "example.com:8443", and port -1 renders the bare
     * host.
     */
    private fun renderAuthority(host: String, port: Int): String =
        host + if (port == -1) "" else ":$port"

    /**
     * validateCanonicalOrigin compares rendered with the origin's raw authority.
     */
    private data class CanonicalAuthority(
        val host: String,
        val port: Int,
        val rendered: String,
    )

    private const val MAX_DNS_NAME_LENGTH = 253
}
