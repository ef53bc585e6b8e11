/*
 * Maps the library UI state and two caller-held MutableState holders onto LibraryFilterPanel's
 * arguments. The expanded flag and the draft saved-filter name live in those holders, which this
 * function both reads and writes. Saving passes the current draft to onSaveFilter and only then
 * clears it, so the name is read before it is reset.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyGridItemScope.LibrarySurfaceFilterPanel(
    state: ArrLibraryUiState,
    compactViewport: Boolean,
    filtersExpandedState: MutableState<Boolean>,
    savedFilterNameState: MutableState<String>,
    onFilterChanged: ((ArrLibraryFilter) -> ArrLibraryFilter) -> Unit,
    onSaveFilter: (String) -> Unit,
    onApplySavedFilter: (ArrSavedFilter) -> Unit,
    onDeleteSavedFilter: (String) -> Unit,
) {
    // isSyncing shows only background syncs with no foreground refresh running; for example,
    // background syncing with a refresh in progress gives false. totalCount counts all of
    // state.entries.
    LibraryFilterPanel(
        filter = state.filter,
        availableServices = state.availableServices,
        serviceLabels = state.serviceLabels,
        totalCount = state.entries.size,
        isSyncing = state.isBackgroundSyncing && !state.isRefreshing,
        expanded = filtersExpandedState.value,
        compactViewport = compactViewport,
        onExpandedChange = { filtersExpandedState.value = it },
        savedFilters = state.savedFilters,
        savedFilterName = savedFilterNameState.value,
        // Saved filter names are capped at 40 characters.
        onSavedFilterNameChanged = { value -> savedFilterNameState.value = value.take(40) },
        onFilterChanged = onFilterChanged,
        onSaveFilter = {
            onSaveFilter(savedFilterNameState.value)
            savedFilterNameState.value = ""
        },
        onApplySavedFilter = onApplySavedFilter,
        onDeleteSavedFilter = onDeleteSavedFilter,
    )
}
