/*
 * Shows the service filter chips: "All services" first, then one chip per entry of
 * availableServices in list order. Each click hands onFilterChanged a function that copies the
 * filter with only serviceId changed.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.runtime.Composable

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbChip

internal class FilterStripServiceChips(
    private val filter: ArrLibraryFilter,
    private val onFilterChanged: ((ArrLibraryFilter) -> ArrLibraryFilter) -> Unit,
    private val availableServices: List<ServiceId>,
    private val serviceLabels: Map<ServiceId, String>,
) {
    @Composable
    internal fun Content() {
        // A null serviceId means no service filter, so this chip is selected when none is chosen,
        // and clicking it clears the choice.
        NzbChip(
            label = "All services",
            selected = filter.serviceId == null,
            onClick = { onFilterChanged { it.copy(serviceId = null) } },
        )
        availableServices.forEach { serviceId ->
            val rawId = serviceId.value
            NzbChip(
                label = serviceLabels[serviceId] ?: rawId,
                selected = filter.serviceId == serviceId,
                onClick = { onFilterChanged { it.copy(serviceId = serviceId) } },
            )
        }
    }
}
