/*
 * Renders a full-width secondary button that asks the indexer screen for the next page of history.
 * Clicking emits a LoadHistory event that carries a copy of the current history filter with only
 * the page changed.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.SignalDeckIcons
import dev.calvelor.nzb720.features.shell.RouteRefreshClassification
import dev.calvelor.nzb720.features.shell.routeRefreshClassification

@Composable
internal fun LazyItemScope.HistoryNextPageItem(
    onEvent: (IndexerUiEvent) -> Unit,
    state: IndexerSearchUiState,
) {
    // The new page is derived from the state passed to this composition. For example, a filter on
    // page 3 sends a request for page 4. The modifier tags the button as a pagination refresh
    // under the key indexer-history-page.
    NzbButton(
        text = "Next history page",
        onClick = {
            onEvent(
                IndexerUiEvent.LoadHistory(
                    state.historyFilter.copy(page = state.historyFilter.page + 1),
                ),
            )
        },
        modifier = Modifier.fillMaxWidth()
            .routeRefreshClassification(RouteRefreshClassification.PAGINATION, "indexer-history-page"),
        kind = NzbButtonKind.SECONDARY,
        icon = SignalDeckIcons.arrowDown,
    )
}
