/*
 * Enumerates the ways legacy data can be handled, with no behavior of its own.
 */
package dev.calvelor.nzb720.core.storage.presentation

/**
 * Dispositions for legacy data.
 */
enum class LegacyDisposition {
    PRESENTATION_TYPED,

    VAULT_REFERENCE_ONLY,

    ENCRYPTED_OPERATIONAL_RETAINED,

    RECOMPUTED,

    LEGACY_ARTWORK_READ_THROUGH,

    PREDECESSOR_METADATA_RETAINED,
}
