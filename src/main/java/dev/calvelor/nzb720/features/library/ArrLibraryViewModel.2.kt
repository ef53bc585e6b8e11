package dev.calvelor.nzb720.features.library

import java.time.Instant

/**
 * Both release-date sorts put entries with no air date last, because false orders before true;
 * only the dated entries flip order for DESC.
 */
fun sortArrLibraryEntries(entries: List<ArrLibraryEntry>, sort: ArrLibrarySort): List<ArrLibraryEntry> = when (sort) {
    // Ties between titles differing only in case keep their input order, since sortedWith is
    // stable.
    ArrLibrarySort.TITLE_ASC -> entries.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title) }
    ArrLibrarySort.TITLE_DESC -> entries.sortedByDescending { it.title.lowercase() }
    ArrLibrarySort.RELEASE_DATE_ASC -> entries.sortedWith(
        compareBy<ArrLibraryEntry> { it.airDate == null }
            .thenBy { it.airDate },
    )
    ArrLibrarySort.RELEASE_DATE_DESC -> entries.sortedWith(
        compareBy<ArrLibraryEntry> { it.airDate == null }
            .thenByDescending { it.airDate },
    )
}

private fun ArrLibraryEntry.matches(filter: ArrLibraryFilter, now: Instant): Boolean {
    // A blank query matches everything, and a null subtitle is dropped rather than searched.
    val query = filter.query.isBlank() || listOfNotNull(title, subtitle).any { it.contains(filter.query, ignoreCase = true) }
    val service = filter.serviceId == null || ref.serviceId == filter.serviceId
    val scope = when (filter.availability) {
        ArrAvailabilityFilter.ALL -> true
        // hasFile is nullable, so an entry with unknown file state is neither missing nor
        // downloaded.
        ArrAvailabilityFilter.MISSING -> hasFile == false
        // An entry with no air date counts as released, since a null date never reaches isAfter's
        // true.
        ArrAvailabilityFilter.RELEASED_MISSING -> hasFile == false && airDate?.isAfter(now) != true
        // Only a known future air date counts as upcoming; a date equal to now counts as released.
        ArrAvailabilityFilter.UPCOMING_MISSING -> hasFile == false && airDate?.isAfter(now) == true
        ArrAvailabilityFilter.DOWNLOADED -> hasFile == true
        ArrAvailabilityFilter.CUTOFF_UNMET -> cutoffUnmet
        ArrAvailabilityFilter.MONITORED -> monitored == true
        ArrAvailabilityFilter.UNMONITORED -> monitored == false
        ArrAvailabilityFilter.ALL_MISSING -> hasFile == false
    }
    return query && service && scope
}
