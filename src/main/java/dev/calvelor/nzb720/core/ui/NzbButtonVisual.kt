package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The resolved look of one button kind; border is null when a kind draws no outline.
 */
internal data class NzbButtonVisual(
    val container: Color,
    val content: Color,
    val border: BorderStroke?,
    val elevation: Dp,
)
