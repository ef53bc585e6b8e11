/*
 * Builds the Device accent card of the settings list and fills its body with the dynamic-color
 * toggle from SettingsDeviceAccentOptions.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsDeviceAccentItem(
    private val state: SettingsState,
    private val onDynamicColorChanged: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsCard(
            title = "Device accent",
            supporting =
                "A restrained decorative influence only; authored surfaces, actions, and status colors stay fixed.",
        ) {
            // The card content's receiver is forwarded as the ColumnScope that the options' invoke
            // takes.
            SettingsDeviceAccentOptions(state, onDynamicColorChanged)(this)
        }
    }
}
