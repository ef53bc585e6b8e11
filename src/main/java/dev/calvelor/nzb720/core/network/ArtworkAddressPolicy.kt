/*
 * Validates artwork references and reduces them to at most two candidates: a relative path under
 * MediaCover to request through the endpoint, and an HTTPS URL on an approved public host.
 * candidates passes the raw values to authenticatedRelativePath and publicFallbackUrl. Each of
 * those wraps its checks in runCatching, so a parse error or failed require yields null instead of
 * throwing. requirePublicAddresses and isPublicAddress work on addresses already resolved for a
 * host. The object keeps no mutable state.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

/**
 * Artwork URL/address policy: authenticated relative paths must stay under MediaCover,
 * public fallbacks must be HTTPS URLs on approved public hosts.
 */
internal object ArtworkAddressPolicy {
    /**
     * A host passes when, lowercased and without a trailing dot, it equals one of these or ends
     * with a dot plus one, so "image.tmdb.org" passes but "eviltmdb.org" does not.
     */
    private val APPROVED_PUBLIC_ARTWORK_SUFFIXES = setOf(
        "tmdb.org",
        "trakt.tv",
        "fanart.tv",
        "radarr.video",
        "sonarr.tv",
    )
    private const val MAX_PUBLIC_ADDRESS_ATTEMPTS = 4
    /**
     * Dot-separated labels of 1 to 63 letters, digits or hyphens, with no leading or trailing
     * hyphen and an optional final dot; bracketed IPv6 literals fail it.
     */
    private val DNS_HOST =
        Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?")

    fun candidates(
        endpointBasePath: String,
        authenticatedUrl: String?,
        remoteUrl: String?,
    ): ArtworkCandidates? {
        // If authenticatedUrl is absent or fails validation, remoteUrl is tried as a relative path
        // as well.
        val authenticatedPath = authenticatedUrl
            ?.let { authenticatedRelativePath(endpointBasePath, it) }
            ?: remoteUrl?.let { authenticatedRelativePath(endpointBasePath, it) }
        val fallback = remoteUrl?.let(::publicFallbackUrl)
        // Returning null when both are missing keeps the ArtworkCandidates init check from
        // throwing.
        return if (authenticatedPath == null && fallback == null) {
            null
        } else {
            ArtworkCandidates(authenticatedPath, fallback)
        }
    }

    fun authenticatedRelativePath(endpointBasePath: String, value: String): String? =
        runCatching {
            // Only a copy of this binding is used, with basePath cleared because the base prefix
            // is stripped from the path before the check.
            val binding = EndpointBinding(
                endpointId = EndpointId("artwork-validation"),
                serviceId = ServiceId("artwork-validation"),
                origin = URI("https://validation.invalid"),
                basePath = endpointBasePath,
                cleartextOptIn = false,
                null,
            )
            val artworkUri = URI(value)
            require(!artworkUri.isAbsolute && artworkUri.rawAuthority == null && artworkUri.userInfo == null)
            require(artworkUri.rawFragment == null)
            val rawPath = checkNotNull(artworkUri.rawPath) { "Artwork path is missing" }
            require(rawPath.startsWith("/") && !rawPath.startsWith("//") && !rawPath.contains('\\'))
            require(!artworkUri.rawQuery.hasCredentialLikeQueryKey())
            // Example: base "/radarr/" gives prefix "/radarr", so "/radarr/MediaCover/1/a.jpg"
            // becomes "/MediaCover/1/a.jpg", and a path equal to "/radarr" becomes "/", which then
            // fails the MediaCover check.
            val prefix = endpointBasePath.trimEnd('/').takeUnless { it == "/" }.orEmpty()
            val localPath = if (
                prefix.isNotEmpty() && (rawPath == prefix || rawPath.startsWith("$prefix/"))
            ) {
                rawPath.removePrefix(prefix).ifEmpty { "/" }
            } else {
                rawPath
            }
            // "/MediaCoverX" fails because MediaCover must end the path or be followed by a slash.
            require(localPath == "/MediaCover" || localPath.startsWith("/MediaCover/"))
            val check = binding.copy(basePath = "")
            val relative = localPath + artworkUri.rawQuery?.let { "?$it" }.orEmpty()
            // The built value is discarded, so this call only acts as a check, and any exception
            // it throws becomes null through runCatching.
            EndpointUrlPolicy.build(check, relative)
            relative
        }.getOrNull()

    fun publicFallbackUrl(value: String): String? = runCatching {
        val uri = URI(value)
        require(uri.isAbsolute && !uri.isOpaque)
        require(uri.scheme.equals("https", ignoreCase = true))
        require(uri.userInfo == null && uri.rawFragment == null)
        require(uri.port in setOf(-1, 443))
        val host = uri.host
        require(!host.isNullOrBlank() && DNS_HOST.matches(host))
        require(isApprovedPublicArtworkHost(host))
        require((uri.rawPath ?: "").startsWith("/") && !(uri.rawPath ?: "").startsWith("//"))
        require(!(uri.rawPath ?: "").contains('\\'))
        rejectEndpointPathTraversal(uri.rawPath ?: "")
        require(!uri.rawQuery.hasCredentialLikeQueryKey())
        "https://${host.lowercase()}${uri.rawPath}${uri.rawQuery?.let { "?$it" }.orEmpty()}"
    }.getOrNull()

    /**
     * Rejects the whole answer if any record is not public, then keeps at most
     * MAX_PUBLIC_ADDRESS_ATTEMPTS distinct addresses.
     */
    fun requirePublicAddresses(addresses: Array<InetAddress>): List<InetAddress> {
        require(addresses.isNotEmpty()) { "Public artwork host did not resolve" }
        require(addresses.all(::isPublicAddress)) {
            "Public artwork host resolved to an unsafe address"
        }
        // Duplicates are detected by address text, and the first entries in resolver order are
        // kept.
        return addresses
            .distinctBy { it.hostAddress }
            .take(MAX_PUBLIC_ADDRESS_ATTEMPTS)
    }

    fun isPublicAddress(address: InetAddress): Boolean =
        when {
            address.isAnyLocalAddress ||
                address.isLoopbackAddress ||
                address.isLinkLocalAddress ||
                address.isSiteLocalAddress ||
                address.isMulticastAddress -> false
            address is Inet4Address -> {
                val first = address.address[0].toInt() and 0xff
                val second = address.address[1].toInt() and 0xff
                first != 0 &&
                    first != 10 &&
                    first != 127 &&
                    first < 224 &&
                    // Shared address space 100.64.0.0/10.
                    !(first == 100 && second in 64..127) &&
                    // Link local 169.254.0.0/16.
                    !(first == 169 && second == 254) &&
                    !(first == 172 && second in 16..31) &&
                    !(first == 192 && second in setOf(0, 2, 168)) &&
                    !(first == 198 && second in setOf(18, 19, 51)) &&
                    !(first == 203 && second == 0)
            }
            address is Inet6Address -> {
                val bytes = address.address
                val first = bytes[0].toInt() and 0xff
                val second = bytes[1].toInt() and 0xff
                // A byte of -1 is 0xff. Matches when the first 12 bytes are zero (including :: and
                // ::1), when 10 zero bytes are followed by 0xff 0xff, or when 8 zero bytes are
                // followed by 0xff 0xff.
                val mapped = bytes.take(12).all { it.toInt() == 0 } ||
                    (
                        bytes.take(10).all { it.toInt() == 0 } &&
                            bytes[10].toInt() == -1 &&
                            bytes[11].toInt() == -1
                        ) ||
                    (
                        bytes.take(8).all { it.toInt() == 0 } &&
                            bytes[8].toInt() == -1 &&
                            bytes[9].toInt() == -1
                        )
                val rfc8215s =
                    first == 0 &&
                        second == 0x64 &&
                        (bytes[2].toInt() and 0xff) == 0xff &&
                        (bytes[3].toInt() and 0xff) == 0x9b
                val rfc2013p = first == 0x20 && second == 0x02
                val rfc2011 = first == 0x20 && second == 0x01 && (
                    (bytes[2].toInt() and 0xff) == 0x00 &&
                        (bytes[3].toInt() and 0xff) == 0x00 ||
                        (bytes[2].toInt() and 0xff) == 0x0d &&
                        (bytes[3].toInt() and 0xff) == 0xb8
                    )
                // A first byte of 0xfc or 0xfd rejects the address, and so does any of the flags
                // above.
                !(first in 0xfc..0xfd) &&
                    !mapped &&
                    !rfc8215s &&
                    !rfc2013p &&
                    !rfc2011
            }
            else -> false
        }

    /**
     * The trailing dot is trimmed only for this check, so publicFallbackUrl still puts the
     * untrimmed host into its result.
     */
    private fun isApprovedPublicArtworkHost(host: String): Boolean =
        host.lowercase().trimEnd('.').let { candidate ->
            APPROVED_PUBLIC_ARTWORK_SUFFIXES.any { suffix ->
                candidate == suffix || candidate.endsWith(".$suffix")
            }
        }
}
