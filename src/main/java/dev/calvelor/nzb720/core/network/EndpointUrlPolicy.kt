/*
 * Builds and checks every URL used to reach a configured endpoint. A profile becomes a binding
 * through EndpointAddressParser. A request path is joined onto the binding's origin and base path.
 * A redirect Location is resolved and then held to the same origin and base path. Both build and
 * redirectTarget call validateBinding first, so the scheme, host, port and canonical-origin rules
 * apply before any URI is produced. The base-path checks in normalizeBasePath are shared by
 * binding validation, request building and redirect checks.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.URI
import java.net.URISyntaxException

object EndpointUrlPolicy {
    fun bindingFor(serviceId: ServiceId, profile: EndpointProfile): EndpointBinding {
        // A host containing ':' is taken as an IPv6 literal and wrapped in brackets so the port
        // separator stays unambiguous, e.g. "fd00::1" becomes "[fd00::1]". Hosts already starting
        // with '[' are left as is.
        val host = if (':' in profile.host.value && !profile.host.value.startsWith('[')) {
            "[${profile.host.value}]"
        } else {
            profile.host.value
        }
        // A non-null rewritePath replaces basePath entirely rather than being appended to it.
        val basePath = profile.rewritePath?.value ?: profile.basePath.value
        return EndpointAddressParser.parseBinding(
            serviceId = serviceId,
            endpointId = profile.id,
            address = "${profile.scheme.name.lowercase()}://$host:${profile.port}$basePath",
            trustRecordId = profile.security.trustRecordId,
            cleartextOptIn = profile.security.cleartextOptedIn,
        )
    }

    fun build(binding: EndpointBinding, relativePath: String): URI {
        validateBinding(binding)
        val requested = parseRelativePath(relativePath)
        val basePath = normalizeBasePath(binding.basePath)
        val combinedPath = basePath + requested.rawPath
        // The multi-argument constructor is used only to produce a correctly formatted authority;
        // with port -1 the port is left out.
        val authority = URI(binding.origin.scheme.lowercase(), null, binding.origin.host, binding.origin.effectivePortForUri(), null, null, null).rawAuthority
        return try {
            // The final URI is parsed from a string because the multi-argument constructors always
            // quote '%', which would double-encode the already-escaped raw path and query.
            URI("${binding.origin.scheme.lowercase()}://$authority$combinedPath${requested.rawQuery?.let { "?$it" } ?: ""}")
        } catch (_: IllegalArgumentException) {
            throw UrlPolicyViolation("Request path is not a valid endpoint-relative URI")
        }
    }

    /**
     * A relative Location such as "page2" or "?start=20" is resolved against the current URL
     * before it is checked, so the checks always see the absolute result.
     */
    fun redirectTarget(binding: EndpointBinding, from: URI, location: String): URI {
        validateBinding(binding)
        // The starting URL is checked too, so resolution always begins from a URL inside the bound
        // origin and base path.
        validateAbsoluteTarget(binding, from)
        val target = try {
            from.resolve(URI(location))
        } catch (_: IllegalArgumentException) {
            throw UrlPolicyViolation("Redirect location is invalid")
        } catch (_: URISyntaxException) {
            throw UrlPolicyViolation("Redirect location is invalid")
        }
        validateAbsoluteTarget(binding, target)
        return target
    }

    fun validateBinding(binding: EndpointBinding) {
        val uri = binding.origin
        val scheme = uri.scheme?.lowercase()
        // A null scheme is not in the set and fails here. Plain http passes only when
        // cleartextOptIn is set.
        if (scheme !in setOf("https", "http") || (scheme == "http" && !binding.cleartextOptIn)) {
            throw UrlPolicyViolation("Only HTTPS endpoints are allowed unless HTTP is explicitly enabled")
        }
        if (!uri.isAbsolute || uri.isOpaque || uri.host.isNullOrBlank()) {
            throw UrlPolicyViolation("Endpoint requires an absolute host origin")
        }
        if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
            throw UrlPolicyViolation("Endpoint origins cannot include credentials, query strings, or fragments")
        }
        // The origin may carry at most a bare "/"; any endpoint path lives in binding.basePath
        // instead.
        if (uri.rawPath !in setOf(null, "", "/")) {
            throw UrlPolicyViolation("Endpoint origin cannot include a path")
        }
        // -1 means no explicit port. Port 0 and values above 65535 are rejected.
        if (uri.port !in -1..65_535 || uri.port == 0) {
            throw UrlPolicyViolation("Endpoint port is invalid")
        }
        EndpointAddressParser.validateCanonicalOrigin(uri)
        // Called only for its checks; the normalized value is discarded.
        normalizeBasePath(binding.basePath)
    }

    fun sameOrigin(left: URI, right: URI): Boolean =
        left.scheme.equals(right.scheme, true) &&
            left.host.equals(right.host, true) &&
            left.effectivePort() == right.effectivePort()

    private fun validateAbsoluteTarget(binding: EndpointBinding, target: URI) {
        // Structural problems are reported before an origin mismatch, so each case gets its own
        // message.
        if (!target.isAbsolute || target.userInfo != null || target.rawFragment != null || !sameOrigin(binding.origin, target)) {
            if (!target.isAbsolute || target.userInfo != null || target.rawFragment != null) {
                throw UrlPolicyViolation("Redirect is not a safe absolute URL")
            }
            throw UrlPolicyViolation("Redirect crosses an unconfigured origin")
        }
        if (target.rawQuery.hasCredentialLikeQueryKey()) {
            throw UrlPolicyViolation("Redirect query contains a credential-like key")
        }
        val basePath = normalizeBasePath(binding.basePath)
        // A missing path is treated as the root.
        val path = target.rawPath ?: "/"
        if (path.startsWith("//") || '\\' in path) {
            throw UrlPolicyViolation("Redirect path is invalid")
        }
        // The prefix must end on a segment boundary: with base "/sab", "/sab" and "/sab/api" pass
        // but "/sabnzbd" fails. An empty base path allows any path.
        if (basePath.isNotEmpty() && path != basePath && !path.startsWith("$basePath/")) {
            throw UrlPolicyViolation("Redirect escapes the configured endpoint base path")
        }
        rejectEndpointPathTraversal(path)
    }

    private fun parseRelativePath(value: String): URI {
        val parsed = try {
            URI(value)
        } catch (_: IllegalArgumentException) {
            throw UrlPolicyViolation("Request path is malformed")
        } catch (_: URISyntaxException) {
            throw UrlPolicyViolation("Request path is malformed")
        }
        if (parsed.isAbsolute || parsed.rawAuthority != null || parsed.userInfo != null || parsed.rawFragment != null) {
            throw UrlPolicyViolation("Request must be endpoint-relative")
        }
        val path = parsed.rawPath ?: throw UrlPolicyViolation("Request requires a path")
        // A query-only value such as "?mode=queue" has an empty path and fails here.
        if (!path.startsWith('/') || path.startsWith("//")) {
            throw UrlPolicyViolation("Request path must start with one slash")
        }
        rejectEndpointPathTraversal(path)
        // Query keys that look like credentials are refused, because credentials are added by the
        // vault-backed interceptor instead.
        if (parsed.rawQuery.hasCredentialLikeQueryKey()) {
            throw UrlPolicyViolation("Credentials must be injected from the endpoint-bound vault")
        }
        return parsed
    }

    /**
     * An empty value means no base path. Trailing slashes are trimmed, so "/sab/" becomes "/sab"
     * and "/" becomes "", which keeps the joins and prefix checks free of double slashes.
     */
    private fun normalizeBasePath(value: String): String {
        if (value.isEmpty()) return ""
        if (!value.startsWith('/') || value.startsWith("//") || '?' in value || '#' in value || '\\' in value) {
            throw UrlPolicyViolation("Endpoint base path is invalid")
        }
        rejectEndpointPathTraversal(value)
        rejectCredentialBearingEndpointPath(value)
        return value.trimEnd('/')
    }

    /**
     * Default ports are used only for the origin comparison; any scheme other than https defaults
     * to 80.
     */
    private fun URI.effectivePort(): Int = if (port == -1) if (scheme.equals("https", true)) 443 else 80 else port
    /**
     * Keeps -1 so the built authority leaves the port out instead of writing the default.
     */
    private fun URI.effectivePortForUri(): Int = if (port == -1) -1 else port
}
