/*
 * Works out which credential fields the setup form asks for, from the service kind and the chosen
 * authentication mode. A mode first resolves to a credential shape, and SERVICE_DEFAULT defers to
 * the kind's own shape. Each shape then expands to a list of field identifiers, which
 * ServiceSetupFormState passes into its AuthenticationFields element. A separate lookup gives the
 * fixed HTTPS endpoint of the hosted kinds, and the form uses it to leave out sections that only
 * self-hosted services need.
 */
@file:JvmName("ServiceSetupFormStateKt")

package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceKind

/**
 * CUSTOM_HEADER and COOKIE override the kind's default: Deluge with SERVICE_DEFAULT gives
 * PASSWORD, and Deluge with COOKIE gives COOKIE.
 */
fun AuthenticationMode.shape(kind: ServiceKind): CredentialShape =
    when (this) {
        AuthenticationMode.SERVICE_DEFAULT -> kind.credentialShape()
        AuthenticationMode.CUSTOM_HEADER -> CredentialShape.CUSTOM_HEADER
        AuthenticationMode.COOKIE -> CredentialShape.COOKIE
    }

/**
 * This when has no else branch, so adding a ServiceKind entry does not compile until the entry is
 * given a shape here. None of the kinds listed maps to NONE.
 */
fun ServiceKind.credentialShape(): CredentialShape =
    when (this) {
        ServiceKind.RADARR,
        ServiceKind.SONARR,
        ServiceKind.LIDARR,
        ServiceKind.READARR,
        ServiceKind.BAZARR,
        ServiceKind.PROWLARR,
        ServiceKind.SABNZBD,
        ServiceKind.SEERR,
        ServiceKind.TAUTULLI,
        ServiceKind.NEWZNAB,
        ServiceKind.JACKETT,
        ServiceKind.NZBHYDRA2,
        ServiceKind.TRACEARR,
        ServiceKind.UNRAID,
        ServiceKind.SICKBEARD,
        ServiceKind.SICKRAGE,
        ServiceKind.TMDB,
        -> CredentialShape.API_KEY

        ServiceKind.TRAKT -> CredentialShape.TRAKT_OAUTH
        ServiceKind.NZBGET,
        ServiceKind.QBITTORRENT,
        ServiceKind.UTORRENT,
        -> CredentialShape.USER_PASSWORD

        ServiceKind.DELUGE -> CredentialShape.PASSWORD
        ServiceKind.TRANSMISSION,
        ServiceKind.RTORRENT,
        -> CredentialShape.OPTIONAL_BASIC
    }

/**
 * NONE yields an empty list, and the AuthenticationFields element then carries no fields.
 */
fun CredentialShape.fields(): List<AuthenticationField> =
    when (this) {
        CredentialShape.API_KEY -> listOf(AuthenticationField.API_KEY)
        CredentialShape.TRAKT_OAUTH -> listOf(
            AuthenticationField.TRAKT_CLIENT_ID,
            AuthenticationField.TRAKT_OAUTH_TOKEN,
        )
        CredentialShape.USER_PASSWORD -> listOf(
            AuthenticationField.USERNAME,
            AuthenticationField.PASSWORD,
        )
        CredentialShape.PASSWORD -> listOf(AuthenticationField.PASSWORD)
        CredentialShape.OPTIONAL_BASIC -> listOf(
            AuthenticationField.OPTIONAL_BASIC_USERNAME,
            AuthenticationField.OPTIONAL_BASIC_PASSWORD,
        )
        CredentialShape.CUSTOM_HEADER -> listOf(
            AuthenticationField.CUSTOM_HEADER_NAME,
            AuthenticationField.CUSTOM_HEADER_VALUE,
        )
        CredentialShape.COOKIE -> listOf(AuthenticationField.COOKIE)
        CredentialShape.NONE -> emptyList()
    }

/**
 * Only TMDB and Trakt return an address; every other kind returns null, and ServiceSetupFormState
 * takes that null as the cue to add its fallback and Wake-on-LAN sections.
 */
fun ServiceKind.fixedHttpsEndpoint(): String? =
    when (this) {
        ServiceKind.TMDB -> "https://api.themoviedb.org"
        ServiceKind.TRAKT -> "https://api.trakt.tv"
        else -> null
    }
