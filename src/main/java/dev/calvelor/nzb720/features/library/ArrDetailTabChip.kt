/*
 * Renders one chip per detail tab in a lazy list, and all the chips read and write the same
 * selectedTabState.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.NzbChip

internal class ArrDetailTabChip(
    private val items: List<ArrDetailTab>,
    private val selectedTabState: MutableState<ArrDetailTab>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items, otherwise the lookup throws.
        val tab = items[index]
        // A chip shows as selected when the shared state equals its tab, and clicking it stores
        // that tab. The test tag is the lowercased tab name, so a tab named Files gets
        // item-detail-tab-files.
        NzbChip(
            label = tab.label,
            selected = selectedTabState.value == tab,
            onClick = { selectedTabState.value = tab },
            modifier =
                Modifier.testTag("item-detail-tab-${tab.name.lowercase()}"),
        )
    }
}
