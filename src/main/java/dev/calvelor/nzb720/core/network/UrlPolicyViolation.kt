package dev.calvelor.nzb720.core.network

/** Raised when a URL violates the endpoint URL policy. */
class UrlPolicyViolation(
    message: String,
) : IllegalArgumentException(message)
