/*
 * Shows the first-run design theme chooser and forwards the picked theme to
 * MainActivity.completeFirstRunDesignTheme.
 */
package dev.calvelor.nzb720

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.ui.FirstRunDesignThemeChooser

internal class FirstRunChooserContent(
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke() {
        FirstRunDesignThemeChooser(
            remember(activity) {
                { designTheme -> activity.completeFirstRunDesignTheme(designTheme) }
            }
        )
    }
}
