/*
 * Draws the workspace tab chip at a given enum position. It is selected when it matches state.tab,
 * and clicking it reports that tab.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.calvelor.nzb720.core.ui.NzbChip

@Composable
internal fun LazyItemScope.WorkspaceTabItem(
    index: Int,
    state: IndexerSearchUiState,
    onTab: (IndexerWorkspaceTab) -> Unit,
) {
    // index must lie within the enum's entries, otherwise this lookup throws.
    val tab = IndexerWorkspaceTab.entries[index]
    NzbChip(
        label = tab.label(),
        selected = state.tab == tab,
        onClick = { onTab(tab) },
        icon = tab.icon(),
    )
}
