package dev.calvelor.nzb720.core.network

/** Raised when an endpoint's stored credential cannot be read. */
class CredentialAccessException(cause: Throwable) : IllegalStateException("Endpoint credential could not be opened", cause)
