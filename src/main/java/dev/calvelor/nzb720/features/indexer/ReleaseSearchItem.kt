/*
 * Wraps the release search form in an inset card so it can appear as a single lazy-list item. The
 * theme, state and callbacks are passed through unchanged.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

@Composable
internal fun LazyItemScope.ReleaseSearchItem(
    design: NzbThemeProfile,
    state: IndexerSearchUiState,
    onQueryChanged: (String) -> Unit,
    onEvent: (IndexerUiEvent) -> Unit,
) {
    NzbCard(variant = NzbCardVariant.INSET) {
        ReleaseSearchContent(
            design = design,
            state = state,
            onQueryChanged = onQueryChanged,
            onEvent = onEvent,
        )
    }
}
