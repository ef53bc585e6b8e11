/*
 * Lists the four results an authorization attempt can end with.
 */
package dev.calvelor.nzb720

enum class AuthorizationOutcome {
    GRANTED,
    DENIED,
    CANCELLED,
    UNAVAILABLE
}
