/*
 * Bundles the values for a service setup, covering address and API key, certificate data,
 * authentication fields, a Trakt username, links to Radarr or Sonarr services and a flag for
 * focusing the address field on launch.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.settings.AuthenticationMode

/**
 * Only address has no default, so supplying just an address yields a Radarr entry with
 * service-default authentication, blank credentials, no certificate and no links.
 */
data class DebugServiceSetupPrefill(
    val address: String,
    val apiKey: String = "",
    val certificatePem: String? = null,
    val certificateFingerprint: String? = null,
    val kind: ServiceKind = ServiceKind.RADARR,
    val authenticationMode: AuthenticationMode = AuthenticationMode.SERVICE_DEFAULT,
    val username: String = "",
    val password: String = "",
    val customHeaderName: String = "",
    val customSecret: String = "",
    val cookie: String = "",
    val traktUsername: String = "",
    val linkToConfiguredRadarr: Boolean = false,
    val linkToConfiguredSonarr: Boolean = false,
    val linkedRadarrServiceId: ServiceId? = null,
    val linkedSonarrServiceId: ServiceId? = null,
    val focusAddressOnLaunch: Boolean = false,
)
