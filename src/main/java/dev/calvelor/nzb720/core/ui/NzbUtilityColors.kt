/*
 * Bundles four named Compose colors into one value-comparable data class.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.graphics.Color

data class NzbUtilityColors(
    val orange: Color,
    val yellow: Color,
    val green: Color,
    val violet: Color,
)
