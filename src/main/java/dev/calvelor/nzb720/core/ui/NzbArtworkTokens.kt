/*
 * Artwork frame sizing: a width-to-height ratio that defaults to 2:3, plus a border and an inset
 * in Dp.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.unit.Dp

data class NzbArtworkTokens(
    val aspectWidth: Int = 2,
    val aspectHeight: Int = 3,
    val frameBorder: Dp,
    val contentInset: Dp,
)
