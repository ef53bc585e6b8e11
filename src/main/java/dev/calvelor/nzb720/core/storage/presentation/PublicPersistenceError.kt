/*
 * Lists the redacted persistence errors; its one code marks invalid public configuration.
 */
package dev.calvelor.nzb720.core.storage.presentation

/**
 * Redacted error codes that presentation readers report by name; they say what failed without
 * carrying any stored value.
 */
internal enum class PublicPersistenceError {
    INVALID_PUBLIC_CONFIGURATION,
}
