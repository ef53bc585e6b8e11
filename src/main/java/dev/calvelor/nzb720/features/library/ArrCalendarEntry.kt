/*
 * Places a library entry on a calendar at an instant, with an optional episode code.
 */
package dev.calvelor.nzb720.features.library

import java.time.Instant

data class ArrCalendarEntry(
    val entry: ArrLibraryEntry,
    val startsAt: Instant,
    val episodeCode: String?,
)
