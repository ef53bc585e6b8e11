/*
 * Lists the credential inputs a setup form can show, each with a display label and a secret flag;
 * only the two username fields and the header name are not secret.
 */
package dev.calvelor.nzb720.features.settings

enum class AuthenticationField(
    val label: String,
    val secret: Boolean,
) {
    API_KEY("API key", secret = true),
    TRAKT_CLIENT_ID("Trakt client ID", secret = true),
    TRAKT_OAUTH_TOKEN("Trakt OAuth access token", secret = true),
    USERNAME("Username", secret = false),
    PASSWORD("Password", secret = true),
    OPTIONAL_BASIC_USERNAME("Username (optional)", secret = false),
    OPTIONAL_BASIC_PASSWORD("Password (optional)", secret = true),
    CUSTOM_HEADER_NAME("Header name", secret = false),
    CUSTOM_HEADER_VALUE("Header value", secret = true),
    COOKIE("Cookie header value", secret = true),
}
