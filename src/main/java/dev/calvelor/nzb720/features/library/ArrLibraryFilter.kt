/*
 * Bundles every library view option into one immutable value, so copy() can change one option and
 * keep the rest.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

/**
 * With no arguments this means movies, all availability, no service, an empty query, list layout,
 * no grouping and title ascending.
 */
data class ArrLibraryFilter(
    val section: ArrLibrarySection = ArrLibrarySection.MOVIES,
    val availability: ArrAvailabilityFilter = ArrAvailabilityFilter.ALL,
    val serviceId: ServiceId? = null,
    val query: String = "",
    val layout: ArrLibraryLayout = ArrLibraryLayout.LIST,
    val grouping: ArrLibraryGrouping = ArrLibraryGrouping.NONE,
    val sort: ArrLibrarySort = ArrLibrarySort.TITLE_ASC,
    val compactGroups: Boolean = false,
)
