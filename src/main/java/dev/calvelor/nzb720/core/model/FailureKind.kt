/*
 * Failure categories, from DNS, connection and TLS errors through authentication, parsing and
 * policy, plus UNKNOWN.
 */
package dev.calvelor.nzb720.core.model

enum class FailureKind {
    DNS, CONNECTION, CREDENTIAL_ACCESS, OFFLINE, TIMEOUT, TLS,
    AUTHENTICATION, AUTHORIZATION, NOT_FOUND, RATE_LIMITED, SERVER,
    PARSE, UNSUPPORTED, CANCELLED, POLICY, UNKNOWN,
}
