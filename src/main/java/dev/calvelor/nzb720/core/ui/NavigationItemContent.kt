/*
 * Draws one navigation destination as an icon stacked over a label, sized and padded according to
 * orientation. A thin coloured line marks the selected item and is drawn behind the column across
 * its full bounds. The label text goes through the theme's label-case setting before display.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class NavigationItemContent(
  private val orientation: NzbNavigationOrientation,
  private val selected: Boolean,
  private val positionColor: Color,
  private val icon: ImageVector,
  private val design: NzbThemeProfile,
  private val label: String
) {
  @Composable
  operator fun invoke(boxScope: BoxScope) {
    // Horizontal items are at least 48dp wide by 58dp tall, and all others are at least 64dp by
    // 54dp.
    val minWidth: Dp = if (orientation === NzbNavigationOrientation.HORIZONTAL) {
      48.dp
    } else {
      64.dp
    }
    val minHeight: Dp = if (orientation === NzbNavigationOrientation.HORIZONTAL) {
      58.dp
    } else {
      54.dp
    }
    // Selection marker: a line along the bottom edge when horizontal, along the start edge otherwise
    val drawIndicator: DrawScope.() -> Unit = remember(selected, orientation, positionColor) {
      {
        // The lambda is remembered per selection, orientation and colour, but it reads size at
        // draw time, so it follows resizes without being rebuilt.
        if (selected) {
          val indicatorWidth: Float = 3.dp.toPx()
          if (orientation === NzbNavigationOrientation.HORIZONTAL) {
            val startX: Float = 12.dp.toPx()
            // The stroke is centred half its width above the bottom edge, so all 3dp stay inside
            // the item; on an 80dp-wide item it runs from x 12dp to 68dp.
            val lineY: Float = size.height - indicatorWidth / 2.0f
            drawLine(
              positionColor,
              Offset(x = startX, y = lineY),
              Offset(x = size.width - 12.dp.toPx(), y = size.height - indicatorWidth / 2.0f),
              strokeWidth = indicatorWidth
            )
          } else {
            // Likewise centred 1.5dp from the left edge, so it covers x 0 to 3dp and is inset 8dp
            // from the top and bottom.
            val leftX: Float = indicatorWidth / 2.0f
            val topY: Float = 8.dp.toPx()
            val bottomY: Float = size.height - 8.dp.toPx()
            drawLine(
              positionColor,
              Offset(x = leftX, y = topY),
              Offset(x = indicatorWidth / 2.0f, y = bottomY),
              strokeWidth = indicatorWidth
            )
          }
        }
      }
    }
    val horizontalPadding: Dp = if (orientation === NzbNavigationOrientation.HORIZONTAL) {
      4.dp
    } else {
      8.dp
    }
    // drawBehind comes before padding in the chain, so the marker measures the padded bounds and
    // sits at the item's outer edge rather than inside the 7dp vertical padding.
    Column(
      modifier = Modifier
        .sizeIn(minWidth = minWidth, minHeight = minHeight)
        .drawBehind(drawIndicator)
        .padding(horizontal = horizontalPadding, vertical = 7.dp),
      verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Icon(
        icon,
        contentDescription = null,
        modifier = Modifier.size(22.dp)
      )
      Text(
        text = applyToShortLabel(design.composition.labelCase, label),
        style = MaterialTheme.typography.labelLarge,
        textAlign = TextAlign.Center,
        maxLines = if (label.contains('\n')) 2 else 1,
        overflow = TextOverflow.Ellipsis
      )
    }
  }
}
