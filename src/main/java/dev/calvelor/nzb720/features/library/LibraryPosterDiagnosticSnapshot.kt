/*
 * Holds one reading of the poster load and decode counters.
 */
package dev.calvelor.nzb720.features.library

data class LibraryPosterDiagnosticSnapshot(
    val loadStarts: Long,
    val decodeStarts: Long,
)
