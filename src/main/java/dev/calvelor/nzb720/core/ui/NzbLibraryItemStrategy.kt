/*
 * Three library item strategy constants, each carrying no data or behaviour.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbLibraryItemStrategy {
    ORBITAL_TELEMETRY,
    PRINTED_CATALOGUE,
    SOFT_POSTER,
}
