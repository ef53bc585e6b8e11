/*
 * Groups library entries, calendar entries and queue rows into one internal value.
 */
package dev.calvelor.nzb720.features.library

internal data class ArrStateData(
    val entries: List<ArrLibraryEntry>,
    val calendar: List<ArrCalendarEntry>,
    val queue: List<ArrQueueEntry>,
)
