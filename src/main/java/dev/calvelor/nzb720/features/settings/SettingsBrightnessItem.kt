/*
 * Builds the Brightness card of the settings list and fills its body with the theme-preference
 * choices from SettingsBrightnessOptions.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsBrightnessItem(
    private val state: SettingsState,
    private val onThemeChanged: (ThemePreference) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsCard(
            title = "Brightness",
            supporting = "Brightness stays independent and never substitutes an unreviewed palette.",
        ) {
            // Passes the card content's receiver on as the ColumnScope that the options' invoke
            // takes.
            SettingsBrightnessOptions(state, onThemeChanged)(this)
        }
    }
}
