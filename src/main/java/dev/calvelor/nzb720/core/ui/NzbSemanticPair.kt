/*
 * Bundles accent, container and on-container colors for one semantic status.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.graphics.Color

data class NzbSemanticPair(
    val accent: Color,
    val container: Color,
    val onContainer: Color,
)
