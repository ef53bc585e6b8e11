/*
 * Wraps NzbDivider with inset turned on, so the shell's lists share one divider style.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbDivider

/** The inset rule between rows of the shell's lists. */
@Composable
internal fun HomeDivider() {
    NzbDivider(inset = true)
}
