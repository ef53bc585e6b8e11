/*
 * Describes how one status is shown: its tone, visible label, optional metric, icon and spoken
 * state description.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NzbStatusPresentation(
    val tone: NzbStatusTone,
    val visibleLabel: String,
    val metric: String? = null,
    val stateDescription: String,
    val icon: ImageVector,
) {
    /**
     * Construction, including copy, throws IllegalArgumentException when either text is blank, so
     * sighted and screen-reader users always get a label.
     */
    init {
        require(visibleLabel.isNotBlank()) { "Status needs a visible label" }
        require(stateDescription.isNotBlank()) { "Status needs an accessibility state description" }
    }
}
