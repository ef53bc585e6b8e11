/*
 * Shows a full-width secondary button in a lazy grid cell. Clicking it opens the add flow for the
 * current library section, passing the service id and that section's item kind.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind

internal class AddButtonItem(
    private val state: ArrLibraryUiState,
    private val onOpenAdd: (ServiceId, ItemKind) -> Unit,
    private val serviceId: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Drops the last character of the section label, so a label of "Movies" gives "Add Movie".
        val label = "Add ${state.filter.section.label.dropLast(1)}"
        // Wraps the raw serviceId string in a ServiceId only when the button is clicked.
        val onClick = { onOpenAdd(ServiceId(serviceId), state.filter.section.itemKind) }
        NzbButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            kind = NzbButtonKind.SECONDARY,
        )
    }
}
