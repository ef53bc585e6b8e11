/*
 * Shows one selectable chip per ArrLibrarySection entry, in the enum's declaration order, and
 * marks the chip equal to filter.section.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.runtime.Composable

import dev.calvelor.nzb720.core.ui.NzbChip

internal class FilterStripSectionChips(
    private val filter: ArrLibraryFilter,
    private val onFilterChanged: ((ArrLibraryFilter) -> ArrLibraryFilter) -> Unit,
) {
    @Composable
    internal fun Content() {
        ArrLibrarySection.entries.forEach { section ->
            NzbChip(
                label = section.label,
                selected = filter.section == section,
                onClick = { onFilterChanged { it.copy(section = section) } },
            )
        }
    }
}
