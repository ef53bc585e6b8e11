/*
 * Lays out the release search form as a query field above a Search button, separated by the
 * theme's section spacing. Each edit is reported through onQueryChanged. Pressing Search emits a
 * Search event with the query currently held in state.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

@Composable
internal fun ColumnScope.ReleaseSearchContent(
    design: NzbThemeProfile,
    state: IndexerSearchUiState,
    onQueryChanged: (String) -> Unit,
    onEvent: (IndexerUiEvent) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // The field displays state.query. Its text changes only after the caller writes the new
        // value back into state and recomposes.
        NzbField(
            value = state.query,
            onValueChange = onQueryChanged,
            label = "Release search",
            modifier = Modifier.semantics { contentDescription = "Search indexer releases" },
        )
        // The button is enabled only when the query contains a non-whitespace character. For
        // example, a query of three spaces keeps it disabled and shows the disabled reason
        // instead.
        NzbButton(
            text = "Search",
            onClick = { onEvent(IndexerUiEvent.Search(state.query)) },
            enabled = state.query.isNotBlank(),
            disabledReason = "Enter a release title before searching",
            icon = SignalDeckIcons.search,
        )
    }
}
