package dev.calvelor.nzb720.core.export

/**
 * Describes one export; an [ExportSecretProvider] is handed it to supply the secrets that export
 * needs.
 */
interface ExportConfiguration
