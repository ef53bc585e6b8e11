/*
 * Renders a filter chip for the success option at a given list index, and writes that option's
 * value into the shared history filter state on tap.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

internal class HistoryFilterChipItem(
    private val successOptions: List<Pair<Boolean?, String>>,
    private val filter: MutableState<IndexerHistoryFilterState>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val (value, label) = successOptions[index]
        NzbChip(
            label = label,
            selected = filter.value.success == value,
            onClick = { filter.value = filter.value.copy(success = value) },
            icon = if (value == false) SignalDeckIcons.statusWarning else SignalDeckIcons.statusHealthy,
        )
    }
}
