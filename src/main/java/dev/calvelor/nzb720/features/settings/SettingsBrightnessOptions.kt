/*
 * Draws the brightness choices inside a card column: an optional compatibility note, then one
 * selectable row per theme preference, with each pick reported through onThemeChanged.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SettingsBrightnessOptions(
    private val state: SettingsState,
    private val onThemeChanged: (ThemePreference) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The note appears only when a design theme is set; with a null designTheme nothing is
        // drawn here.
        state.designTheme?.let { design ->
            Text(
                text = brightnessCompatibilityCopy(design, state.theme),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Rows follow ThemePreference declaration order, and the highlight moves only after the
        // caller updates state.theme.
        ThemePreference.entries.forEach { preference ->
            ChoiceRow(
                label = preference.displayLabel(),
                selected = state.theme == preference,
                onClick = { onThemeChanged(preference) },
                detail = preference.brightnessDetail(),
            )
        }
    }
}
