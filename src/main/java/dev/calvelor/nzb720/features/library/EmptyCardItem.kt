/*
 * Shows the grid's empty-results card with a fixed title. The subtitle depends on whether any sync
 * is in progress.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class EmptyCardItem(
    private val state: ArrLibraryUiState,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Shows the sync-in-progress message if either background sync or refresh is running;
        // otherwise it shows the filter hint.
        EmptyCard(
            title = "Nothing matches",
            subtitle =
                if (state.isBackgroundSyncing || state.isRefreshing) {
                    "New items will appear here as background sync completes."
                } else {
                    "Items appear automatically after a configured service syncs. You can also adjust the filters."
                },
        )
    }
}
