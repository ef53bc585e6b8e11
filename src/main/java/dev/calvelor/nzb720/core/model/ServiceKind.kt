/*
 * Closed set of service kind constants, where declaration order fixes each ordinal, so reordering
 * changes ordinal values.
 */
package dev.calvelor.nzb720.core.model

enum class ServiceKind {
    RADARR, SONARR, LIDARR, READARR, BAZARR, SICKBEARD, SICKRAGE,
    PROWLARR, NEWZNAB, JACKETT, NZBHYDRA2,
    SABNZBD, NZBGET, QBITTORRENT, TRANSMISSION, DELUGE, UTORRENT, RTORRENT,
    SEERR, TAUTULLI, TRACEARR, UNRAID,
    TMDB, TRAKT,
}
