/*
 * Gives each service kind its default label, resolves a user's display name against that label,
 * and checks custom authentication header names. Display names are trimmed and fall back to the
 * default label when they are blank or differ from it only in case. The header check joins an HTTP
 * token pattern to a blocklist of headers that the transport sets itself.
 */
@file:JvmName("ServiceSetupKt")

package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceKind

fun ServiceKind.displayLabel(): String =
    when (this) {
        ServiceKind.RADARR -> "Radarr"
        ServiceKind.SONARR -> "Sonarr"
        ServiceKind.LIDARR -> "Lidarr"
        ServiceKind.READARR -> "Readarr"
        ServiceKind.BAZARR -> "Bazarr"
        ServiceKind.SICKBEARD -> "SickBeard"
        ServiceKind.SICKRAGE -> "SickRage"
        ServiceKind.PROWLARR -> "Prowlarr"
        ServiceKind.NEWZNAB -> "Newznab"
        ServiceKind.JACKETT -> "Jackett"
        ServiceKind.NZBHYDRA2 -> "NZBHydra 2"
        ServiceKind.SABNZBD -> "SABnzbd"
        ServiceKind.NZBGET -> "NZBGet"
        ServiceKind.QBITTORRENT -> "qBittorrent"
        ServiceKind.TRANSMISSION -> "Transmission"
        ServiceKind.DELUGE -> "Deluge"
        ServiceKind.UTORRENT -> "uTorrent"
        ServiceKind.RTORRENT -> "rTorrent"
        ServiceKind.SEERR -> "Seerr"
        ServiceKind.TAUTULLI -> "Tautulli"
        ServiceKind.TRACEARR -> "Tracearr"
        ServiceKind.UNRAID -> "Unraid"
        ServiceKind.TMDB -> "TMDB"
        ServiceKind.TRAKT -> "Trakt"
    }

fun canonicalServiceDisplayName(
    kind: ServiceKind,
    displayName: String?,
): String {
    val custom = displayName?.trim()
    // For example, " radarr " trims to "radarr", matches "Radarr" ignoring case and returns
    // "Radarr"; "Movies" stays "Movies"; null or blank input returns the label.
    return if (custom.isNullOrEmpty() || custom.equals(kind.displayLabel(), ignoreCase = true)) {
        kind.displayLabel()
    } else {
        custom
    }
}

internal const val OPERATIONAL_CREDENTIAL_MIGRATION_STATE_OPTION = "vault-migration-v1"

/**
 * Names are lowercased before this lookup, so entries here must stay lowercase.
 */
private val forbiddenAuthenticationHeaders = setOf(
    "host",
    "content-length",
    "connection",
    "transfer-encoding",
    "set-cookie",
)

/**
 * A failed check throws IllegalArgumentException through require. "X Token" fails the pattern
 * because of the space, and "Content-Length" passes the pattern but is rejected once lowercased.
 */
fun validateAuthenticationHeaderName(value: String) {
    // HTTP token characters only
    require(Regex("[!#\$%&'*+.^_`|~0-9A-Za-z-]{1,128}").matches(value)) { "Authentication header name is invalid" }
    require(value.lowercase() !in forbiddenAuthenticationHeaders) {
        "Authentication header name is transport-managed"
    }
}
