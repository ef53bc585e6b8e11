/*
 * Enumerates six authentication schemes, NONE among them for unauthenticated access.
 */
package dev.calvelor.nzb720.core.model

enum class AuthenticationKind {
    NONE,
    API_KEY,
    BEARER_TOKEN,
    BASIC,
    COOKIE,
    CUSTOM_HEADER,
}
