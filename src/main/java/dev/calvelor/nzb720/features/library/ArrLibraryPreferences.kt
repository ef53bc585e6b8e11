package dev.calvelor.nzb720.features.library

/**
 * The user-tunable look/behaviour of an arr Library page: the layout, a grouping applied to the
 * items, a sort, and the compact group header toggle — plus the user's saved filter presets.
 */
data class ArrLibraryPreferences(
    val layout: ArrLibraryLayout = ArrLibraryLayout.LIST,
    val grouping: ArrLibraryGrouping = ArrLibraryGrouping.NONE,
    val sort: ArrLibrarySort = ArrLibrarySort.TITLE_ASC,
    val compactGroups: Boolean = false,
    val savedFilters: List<ArrSavedFilter> = emptyList(),
)
