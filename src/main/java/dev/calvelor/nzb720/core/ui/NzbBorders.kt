/*
 * Groups border thicknesses in Dp; only the focus ring has a default, 2.dp.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class NzbBorders(
    val card: Dp,
    val structuralRule: Dp,
    val internalRule: Dp,
    val focusRing: Dp = 2.dp,
)
