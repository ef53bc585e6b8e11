/*
 * Holds one subtitle history event; only summary is non-null, the other fields may be null.
 */
package dev.calvelor.nzb720.service.bazarr

import java.time.Instant

internal data class BazarrSubtitleHistoryEntry(
    val remoteEventId: String?,
    val eventAt: Instant?,
    val summary: String,
    val language: String?,
    val action: String?,
)
