/*
 * Holds a theme's spacing lengths; the touch-target size defaults to 48dp, the floor
 * NzbThemeProfile requires.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class NzbSpacing(
    val pageGutter: Dp,
    val pageVertical: Dp,
    val section: Dp,
    val cardInset: Dp,
    val relatedRow: Dp,
    val minimumTouchTarget: Dp = 48.dp,
)
