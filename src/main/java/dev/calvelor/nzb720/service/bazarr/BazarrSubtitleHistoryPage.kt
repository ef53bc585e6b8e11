/*
 * Holds one page of history entries and a nullable next offset.
 */
package dev.calvelor.nzb720.service.bazarr

internal data class BazarrSubtitleHistoryPage(
    val entries: List<BazarrSubtitleHistoryEntry>,
    val nextOffset: Int?,
)
