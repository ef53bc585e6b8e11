package dev.calvelor.nzb720.features.settings

/** Elements of the service setup form. */
sealed interface ServiceSetupFormElement {
    /**
     * Selector for which service kind is being configured.
     */
    data object ServiceType : ServiceSetupFormElement

    /**
     * Field for the optional alias stored as the service's display name.
     */
    data object LocalDisplayName : ServiceSetupFormElement

    /** Public Trakt username field. */
    data object TraktPublicUsername : ServiceSetupFormElement

    /** TLS certificate settings. */
    data object TlsCertificate : ServiceSetupFormElement

    data object AuthenticationSelector : ServiceSetupFormElement

    /**
     * Carries the concrete field list, so the form renders whatever fields the chosen
     * authentication needs.
     */
    data class AuthenticationFields(
        val fields: List<AuthenticationField>,
    ) : ServiceSetupFormElement

    data object EndpointRouting : ServiceSetupFormElement

    /** Remote HTTPS fallback endpoints. */
    data object RemoteHttpsFallback : ServiceSetupFormElement

    /**
     * Covers both the MAC address and the broadcast address.
     */
    data object WakeOnLan : ServiceSetupFormElement

    /** Service links the setup requires. */
    data object RequiredServiceLinks : ServiceSetupFormElement

    data object OptionalConfiguration : ServiceSetupFormElement
}
