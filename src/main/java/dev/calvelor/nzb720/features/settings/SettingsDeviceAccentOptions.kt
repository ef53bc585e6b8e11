/*
 * Draws one toggle row that shows state.dynamicColor and forwards each change to
 * onDynamicColorChanged.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SettingsDeviceAccentOptions(
    private val state: SettingsState,
    private val onDynamicColorChanged: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The row is controlled: it reflects only state.dynamicColor, so it stays put until the
        // caller writes the new value back into state.
        ToggleRow(
            label = "Use device color accent",
            checked = state.dynamicColor,
            onChange = onDynamicColorChanged,
            supportingText =
                "On supported devices, wallpaper color can tint quiet ambient decoration without replacing " +
                    "this design’s identity.",
        )
    }
}
