/*
 * Builds one ArrLibraryPreferences from the UI state and saves it. It takes the filter's layout,
 * grouping, sort and compactGroups settings plus the saved filters, and stores no other part of
 * the state.
 */
package dev.calvelor.nzb720.features.library

suspend fun ArrLibraryPreferenceRepository.persistPreferences(state: ArrLibraryUiState) {
    saveArrLibraryPreferences(
        ArrLibraryPreferences(
            layout = state.filter.layout,
            grouping = state.filter.grouping,
            sort = state.filter.sort,
            compactGroups = state.filter.compactGroups,
            savedFilters = state.savedFilters,
        ),
    )
}
