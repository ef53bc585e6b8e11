/*
 * Holds the service kind chosen in the setup form together with its authentication and optional
 * settings, and derives the ordered list of form sections to show. The init check rejects an
 * authentication group built for a different kind, so a mismatched pair fails when it is
 * constructed. The elements list is rebuilt on every read: fixed sections always appear, and
 * kind-specific sections are added only where the kind needs them.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceKind

data class ServiceSetupFormState(
    val kind: ServiceKind,
    val authentication: AuthenticationGroupState = AuthenticationGroupState(kind),
    val optionalConfiguration: OptionalConfigurationState = OptionalConfigurationState(),
) {
    init {
        require(authentication.kind == kind) {
            "Authentication state must match the selected service type"
        }
    }

    val elements: List<ServiceSetupFormElement>
        get() =
            buildList {
                add(ServiceSetupFormElement.ServiceType)
                add(ServiceSetupFormElement.EndpointRouting)
                add(ServiceSetupFormElement.AuthenticationSelector)
                add(ServiceSetupFormElement.AuthenticationFields(authentication.fields))
                add(ServiceSetupFormElement.OptionalConfiguration)
                add(ServiceSetupFormElement.LocalDisplayName)
                // Kinds with a fixed HTTPS endpoint (TMDB and Trakt) get neither the remote
                // fallback nor Wake-on-LAN; Radarr, for example, returns null here and gets both.
                if (kind.fixedHttpsEndpoint() == null) {
                    add(ServiceSetupFormElement.RemoteHttpsFallback)
                }
                add(ServiceSetupFormElement.TlsCertificate)
                if (kind.fixedHttpsEndpoint() == null) {
                    add(ServiceSetupFormElement.WakeOnLan)
                }
                // Only Bazarr and Trakt add required service links, and only Trakt also adds the
                // public username field.
                if (kind in setOf(ServiceKind.BAZARR, ServiceKind.TRAKT)) {
                    add(ServiceSetupFormElement.RequiredServiceLinks)
                }
                if (kind == ServiceKind.TRAKT) {
                    add(ServiceSetupFormElement.TraktPublicUsername)
                }
            }
}
