/*
 * Pairs a registered Bazarr subtitle repository binding with an untyped value and its subtitle
 * history entries.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleHistoryEntry

internal data class SubtitleUiRow(
    val binding: RegisteredBazarrSubtitleRepository,
    val value: Any?,
    val history: List<BazarrSubtitleHistoryEntry>,
)
