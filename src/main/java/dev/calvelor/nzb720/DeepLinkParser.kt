/*
 * Turns nzb720 links into routes and rechecks routes built elsewhere. parse rejects links with
 * user info, a port or a fragment. It then sends the host search to query parsing and sends any
 * listed service host to a three-segment kind/local-id/remote-id path. Every check is an allowlist
 * or a length cap, and any failure yields null.
 */
package dev.calvelor.nzb720

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object DeepLinkParser {
    private val allowedServices = setOf("radarr", "sonarr", "lidarr", "readarr", "bazarr", "sickbeard", "sickrage", "prowlarr", "newznab", "jackett", "nzbhydra2", "sabnzbd", "nzbget", "qbittorrent", "transmission", "deluge", "utorrent", "rtorrent", "seerr", "tautulli", "tracearr", "unraid")
    private val allowedKinds = setOf("movie", "series", "season", "episode", "artist", "album", "author", "book", "download", "request", "host", "container", "virtual-machine", "indexer")
    private val safePathToken = Regex("[A-Za-z0-9._~-]{1,128}")

    /**
     * Applies parse's limits to a route built in code, and additionally requires the service to
     * already be lowercase.
     */
    fun isValid(route: DeepLinkRoute): Boolean = when (route) {
        is DeepLinkRoute.Search -> route.query.isNotBlank() && route.query == route.query.trim() && route.query.length <= 200 && route.query.none(Char::isISOControl)
        is DeepLinkRoute.Item -> route.service == route.service.lowercase(Locale.ROOT) && route.service in allowedServices && route.kind in allowedKinds && listOf(route.localServiceId, route.remoteId).all { it.matches(safePathToken) }
    }

    fun parse(raw: String?): DeepLinkRoute? {
        // Caps input at 2048 characters, and a malformed URI becomes null instead of throwing.
        if (raw.isNullOrBlank() || raw.length > 2048) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.scheme != "nzb720" || uri.userInfo != null || uri.port != -1 || uri.fragment != null) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        return if (host == "search") parseSearch(uri)
        else {
            // Service links may not carry a query string.
            if (host !in allowedServices || uri.rawQuery != null) return null
            // Any path segment that fails to decode rejects the whole link
            val segments = uri.rawPath.orEmpty().split(*charArrayOf('/')).filter(String::isNotEmpty).map { seg -> decode(seg) ?: return null }
            if (segments.size == 3 && segments.all { it.matches(safePathToken) }) {
                if (segments[0] !in allowedKinds) return null
                DeepLinkRoute.Item(host, segments[0], segments[1], segments[2])
            } else null
        }
    }

    private fun parseSearch(uri: URI): DeepLinkRoute? {
        if (uri.rawPath.orEmpty() !in setOf("", "/")) return null
        val rawQuery = uri.rawQuery ?: return null
        val pairs = rawQuery.split(*charArrayOf('&'))
        // Exactly one pair is allowed, so q=a&x=b is rejected.
        if (pairs.size != 1) return null
        val fields = pairs.single().split(*charArrayOf('='), limit = 2)
        // The key is decoded first, so %71 also counts as q.
        if (fields.size != 2 || decode(fields[0]) != "q") return null
        val query = decode(fields[1])?.trim() ?: return null
        // The trim runs before this check, so a value made only of spaces fails as empty.
        if (query.isEmpty() || query.length > 200 || query.any(Char::isISOControl)) return null
        return DeepLinkRoute.Search(query)
    }

    /**
     * URLDecoder turns + into a space and throws on bad percent escapes, which end up as null
     * here.
     */
    private fun decode(raw: String): String? = runCatching {
        URLDecoder.decode(raw, StandardCharsets.UTF_8.name())
    }.getOrNull()
}
