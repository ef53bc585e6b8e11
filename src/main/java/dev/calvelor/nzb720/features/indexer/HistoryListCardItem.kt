/*
 * Shows the history filter controls as a single lazy-list item. It hands the search UI state, the
 * shared filter and expansion state, and the event callback straight to HistoryListColumnContent.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

/**
 * history 列表中的筛选卡片，以 INSET 样式的 [NzbCard] 包裹 [HistoryListColumnContent]。
 */
internal class HistoryListCardItem(
    private val design: NzbThemeProfile,
    private val state: IndexerSearchUiState,
    private val onEvent: (IndexerUiEvent) -> Unit,
    private val filter: MutableState<IndexerHistoryFilterState>,
    private val filtersExpanded: MutableState<Boolean>,
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        NzbCard(
            variant = NzbCardVariant.INSET,
            contentPadding = PaddingValues(horizontal = design.spacing.cardInset, vertical = 4.dp),
        ) {
            // Both MutableState holders are passed as they are, not copied. Writes made inside the
            // column content therefore reach any other reader of the same state objects.
            HistoryListColumnContent(
                design = design, state = state, filter = filter, filtersExpanded = filtersExpanded, onEvent = onEvent,
            )
        }
    }
}
