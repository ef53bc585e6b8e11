/*
 * Shows the given label through the shared tooltip component.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbTooltip

@Composable
internal fun HeaderRefreshButtonTooltip(label: String) {
    NzbTooltip(label = label)
}
