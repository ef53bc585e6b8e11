/*
 * Groups a color pair per status and single colors for focus, selection and poster placeholder and
 * scrim.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.graphics.Color

data class NzbSemanticColors(
    val healthy: NzbSemanticPair,
    val information: NzbSemanticPair,
    val warning: NzbSemanticPair,
    val cached: NzbSemanticPair,
    val offline: NzbSemanticPair,
    val error: NzbSemanticPair,
    val unknown: NzbSemanticPair,
    val disabled: NzbSemanticPair,
    val focus: Color,
    val selection: Color,
    val posterPlaceholder: Color,
    val posterScrim: Color,
) {
    /**
     * Aliases, not separate values: success reads healthy and active reads information.
     */
    val success: NzbSemanticPair get() = healthy
    val active: NzbSemanticPair get() = information
}
