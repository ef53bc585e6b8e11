/*
 * Renders one library surface chip in a lazy row: it takes the surface at the given index, marks
 * it selected when it equals the current surface, and passes taps to the callback.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.NzbChip

class LibrarySurfaceTabItemContent(
    private val items: List<ArrSurface>,
    private val selected: ArrSurface,
    private val onSurfaceSelected: (ArrSurface) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val surface = items[index]
        NzbChip(
            label = label(surface),
            selected = surface == selected,
            onClick = { onSurfaceSelected(surface) },
            modifier = Modifier.testTag(tag = "library-surface-${surface.name.lowercase()}"),
        )
    }
}
