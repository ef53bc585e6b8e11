package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Private to this file, so only code in this file can build one; border is null when a kind draws
 * no outline.
 */
private data class NzbButtonVisual(
    val container: Color,
    val content: Color,
    val border: BorderStroke?,
    val elevation: Dp,
)
