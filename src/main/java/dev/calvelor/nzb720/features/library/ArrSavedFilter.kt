/*
 * A named preset of library filter settings that can be laid over the current filter.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

data class ArrSavedFilter(
    val name: String,
    val section: ArrLibrarySection,
    val availability: ArrAvailabilityFilter,
    val serviceId: ServiceId?,
) {
    init {
        // The trimmed name must be 1 to 40 characters, so "  ab  " passes; no character may be a
        // control character; otherwise IllegalArgumentException is thrown.
        require(
            name.trim().length in 1..40 &&
                name.all { !it.isISOControl() },
        ) { "Saved filter name is invalid" }
    }

    /**
     * Other fields of current are kept, and any search query is cleared.
     */
    fun applyTo(current: ArrLibraryFilter): ArrLibraryFilter =
        current.copy(
            section = section,
            availability = availability,
            serviceId = serviceId,
            query = "",
        )
}
