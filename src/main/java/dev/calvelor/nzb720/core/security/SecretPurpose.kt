/*
 * Kinds of secret in a binding; POLLING_COPY alone needs UNATTENDED_POLLING and adds sourcePurpose
 * to associated data.
 */
package dev.calvelor.nzb720.core.security

enum class SecretPurpose {
    API_KEY,
    USERNAME,
    PASSWORD,
    COOKIE,
    CUSTOM_HEADER,
    CLIENT_CERTIFICATE,
    POLLING_COPY,
}
