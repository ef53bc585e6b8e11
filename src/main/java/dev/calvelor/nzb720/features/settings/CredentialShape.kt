package dev.calvelor.nzb720.features.settings

/** Credential families supported by the shared connection workflow. */
enum class CredentialShape {
    /**
     * Authentication shapes a connection setup can ask for.
     */
    API_KEY,
    TRAKT_OAUTH,
    USER_PASSWORD,
    PASSWORD,
    OPTIONAL_BASIC,
    CUSTOM_HEADER,
    COOKIE,
    NONE,
}
