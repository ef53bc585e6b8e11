/*
 * Holds four Dp values with no defaults, so every constructor call must pass all of them.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.unit.Dp

data class NzbDepth(
    val card: Dp,
    val navigation: Dp,
    val sheet: Dp,
    val dialog: Dp,
)
