/*
 * Renders one service chip in a lazy list: it takes the id at the given index and labels it with
 * its mapped label, or with its raw value when none is mapped. It marks the chip selected when the
 * id matches the state's selected service and sends taps to actions.selectService.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbChip

class ManagementSurfaceItemContent(
    private val items: List<ServiceId>,
    private val serviceLabels: Map<ServiceId, String>,
    private val state: ArrManagementUiState,
    private val actions: ArrManagementActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val serviceId = items[index]
        NzbChip(
            label = serviceLabels[serviceId] ?: serviceId.value,
            selected = state.selectedServiceId == serviceId,
            onClick = { actions.selectService(serviceId) },
        )
    }
}
