/*
 * Renders a collapsible panel of history filters inside a column: a header row with a summary and
 * a toggle button, and, when expanded, text fields, result chips and an apply button. Edits go
 * straight into the caller-owned filter state, and no event is sent while the user types. Pressing
 * apply collapses the panel and sends a LoadHistory event carrying the current filter, reset to
 * page 1. Both the expanded flag and the filter are hoisted MutableState shared with the caller.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbFilterChip
import dev.calvelor.nzb720.core.ui.NzbIconButton
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

@Composable
internal fun ColumnScope.HistoryListColumnContent(
    design: NzbThemeProfile,
    state: IndexerSearchUiState,
    filter: MutableState<IndexerHistoryFilterState>,
    filtersExpanded: MutableState<Boolean>,
    onEvent: (IndexerUiEvent) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the texts the leftover width, so the icon button keeps its size at
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text("History filters", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                // When collapsed, the subtitle shows the size of state.history; for example, 25
                // loaded entries show "25 retained events · server-filtered".
                Text(
                    if (filtersExpanded.value) "Prowlarr server filters" else "${state.history.size} retained events · server-filtered",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Toggling flips only the expanded flag, so the filter values are kept after
            // collapsing.
            NzbIconButton(
                icon = if (filtersExpanded.value) SignalDeckIcons.expandLess else SignalDeckIcons.expandMore,
                contentDescription = if (filtersExpanded.value) "Hide history filters" else "Show history filters",
                onClick = { filtersExpanded.value = !filtersExpanded.value },
            )
        }
        if (filtersExpanded.value) {
            // Each field keeps only the first characters of the input, up to 120, 80 and 160.
            // Pasting 200 characters into the indexer field keeps the first 120.
            NzbField(filter.value.indexerId, { filter.value = filter.value.copy(indexerId = it.take(120)) }, "Indexer ID filter")
            NzbField(filter.value.event, { filter.value = filter.value.copy(event = it.take(80)) }, "Event filter")
            NzbField(filter.value.downloadId, { filter.value = filter.value.copy(downloadId = it.take(160)) }, "Download ID filter")
            Text("Result", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(design.sectionSpacing)) {
                // A null value means no success filter. The three labels are distinct, so they
                // also serve as stable item keys.
                val successOptions = listOf<Pair<Boolean?, String>>(null to "Any result", true to "Succeeded", false to "Failed")
                items(
                    successOptions.size,
                    key = { successOptions[it].second },
                ) { index ->
                    val (value, label) = successOptions[index]
                    // A chip is selected when its value equals filter.value.success. Clicking a
                    // chip replaces that value, so only one of the three chips is selected at a
                    // time.
                    NzbFilterChip(
                        selected = filter.value.success == value,
                        onClick = { filter.value = filter.value.copy(success = value) },
                        label = { Text(label) },
                    )
                }
            }
            // The page is forced to 1, so a newly applied filter starts from the first page rather
            // than any page set earlier.
            NzbButton(
                text = "Apply history filters",
                onClick = {
                    filtersExpanded.value = false
                    onEvent(IndexerUiEvent.LoadHistory(filter.value.copy(page = 1)))
                },
                icon = SignalDeckIcons.search,
            )
        }
    }
}
