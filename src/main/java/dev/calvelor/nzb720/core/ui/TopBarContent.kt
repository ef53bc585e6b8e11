/*
 * Decides between a compact and a regular top bar from the available width, the window height and
 * the font scale. It then hands the title, tag, detail, leading slot and actions to the bar
 * variant that the theme's chrome strategy selects.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class TopBarContent(
  private val design: NzbThemeProfile,
  private val title: String,
  private val headingTag: String,
  private val detail: String?,
  private val leading: (@Composable () -> Unit)?,
  private val actions: @Composable RowScope.() -> Unit
) {
  @Composable
  operator fun invoke(constraintsScope: BoxWithConstraintsScope) {
    val density: Density = LocalDensity.current
    // The window's container size is in pixels, so it is converted to dp with the current density
    // before the comparison.
    val windowHeight: Dp = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Compact when the bar is narrow, the window is short, or the font scale is large
    val compactWidth: Boolean = constraintsScope.maxWidth < 600.dp
    var compact: Boolean
    // The checks run in order and stop at the first hit: a 700dp-wide bar in a 480dp-tall window
    // is compact, while 700dp by 800dp at font scale 1.3 is not.
    if (compactWidth) {
      compact = true
    } else {
      compact = windowHeight < 520.dp
      if (!compact) {
        compact = LocalDensity.current.fontScale >= 1.5f
      }
    }
    when (design.composition.chrome) {
      NzbChromeStrategy.ORBITAL_FLOATING ->
        OrbitalTopBarContent(title, headingTag, detail, leading, compact, actions)
      NzbChromeStrategy.PRINTED_RULED ->
        PrintedTopBarContent(title, headingTag, detail, leading, compact, actions)
      NzbChromeStrategy.SOFT_FLOATING ->
        SoftTopBarContent(title, headingTag, detail, leading, compact, actions)
    }
  }
}
