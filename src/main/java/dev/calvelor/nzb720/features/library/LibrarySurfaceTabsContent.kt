/*
 * Shows a horizontally scrolling row with one chip per ArrSurface value, in declaration order. It
 * highlights the selected surface and passes taps to the callback, with side padding taken from
 * the theme's page gutter.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

internal class LibrarySurfaceTabsContent(
    private val design: NzbThemeProfile,
    private val compactViewport: Boolean,
    private val selected: ArrSurface,
    private val onSurfaceSelected: (ArrSurface) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Vertical padding is 0dp on compact viewports and 4dp otherwise, and chips sit 8dp apart.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding =
                PaddingValues(
                    horizontal = design.spacing.pageGutter,
                    vertical = if (compactViewport) 0.dp else 4.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This list is read once and passed to the count, key, content type and chip, so a
            // given index names the same surface in each.
            val entries = ArrSurface.entries
            items(
                count = entries.size,
                key = SurfaceKey(ArrSurface::name, entries),
                contentType = SurfaceContentType(NullItemContentType, entries),
                itemContent = { index ->
                    LibrarySurfaceTabItemContent(
                        items = entries,
                        selected = selected,
                        onSurfaceSelected = onSurfaceSelected,
                    )(this, index)
                },
            )
        }
    }
}
