/*
 * Computes the padding passed to a screen's content. With page padding on, the scaffold insets
 * grow by the gutter on start and end and by the theme's page spacing on top and bottom; otherwise
 * the insets pass through unchanged.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class AppScaffoldContent(
    private val applyPagePadding: Boolean,
    private val layoutDirection: LayoutDirection,
    private val horizontalGutter: Float,
    private val design: NzbThemeProfile,
    private val content: @Composable (PaddingValues) -> Unit
) {
  @Composable
  operator fun invoke(scaffoldPadding: PaddingValues) {
    val pagePadding: PaddingValues
    // Example: a 24dp top inset, a 16 gutter and 8dp page spacing give a top of 32dp and a start
    // of the start inset plus 16dp.
    if (applyPagePadding) {
      // Scaffold insets plus the horizontal gutter and the design's vertical page spacing
      val start: Dp = scaffoldPadding.calculateStartPadding(layoutDirection) + horizontalGutter.dp
      val top: Dp = scaffoldPadding.calculateTopPadding() + design.spacing.pageVertical
      val end: Dp = scaffoldPadding.calculateEndPadding(layoutDirection) + horizontalGutter.dp
      val bottom: Dp = scaffoldPadding.calculateBottomPadding() + design.spacing.pageVertical
      pagePadding = PaddingValues(start, top, end, bottom)
    } else {
      pagePadding = scaffoldPadding
    }
    content(pagePadding)
  }
}
