/*
 * Renders a numbered heading for one library group, turning the zero-based groupIndex into a
 * one-based number.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import dev.calvelor.nzb720.core.ui.NzbRegisterHeading

@Composable
internal fun LazyGridItemScope.LibrarySurfaceGroupHeader(
    groupIndex: Int,
    group: String,
    state: ArrLibraryUiState,
    entries: List<ArrLibraryEntry>,
) {
    // With compactGroups the count is left out (value is null); otherwise three entries show "3
    // items".
    NzbRegisterHeading(
        index = groupIndex + 1,
        title = group,
        value = if (state.filter.compactGroups) null else "${entries.size} items",
    )
}
