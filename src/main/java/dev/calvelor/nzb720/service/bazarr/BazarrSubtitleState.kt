/*
 * Groups subtitle tracks into available and missing lists, both empty by default.
 */
package dev.calvelor.nzb720.service.bazarr

data class BazarrSubtitleState(
    val available: List<BazarrSubtitleTrack> = emptyList(),
    val missing: List<BazarrSubtitleTrack> = emptyList(),
)
