/*
 * Merges each bootstrap snapshot into the Activity's root settings, then passes the merged design
 * theme and app lock to the startup coordinator.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.features.settings.BootstrapSettingsSnapshot
import dev.calvelor.nzb720.features.settings.SettingsState
import kotlinx.coroutines.flow.FlowCollector

/** Merges each bootstrap snapshot into the root settings and forwards the values Activity must own. */
internal class BootstrapSnapshotCollector(
    private val activity: MainActivity,
    private val initialSettings: SettingsState,
) : FlowCollector<BootstrapSettingsSnapshot> {
    override suspend fun emit(value: BootstrapSettingsSnapshot) {
        // Uses initialSettings only while rootSettings is still null; after that, each snapshot is
        // layered onto the latest stored settings.
        val settings = (activity.rootSettings.value ?: initialSettings).withBootstrap(value)
        activity.rootSettings.value = settings
        activity.startupCoordinator.updateInputs(
            designTheme = settings.designTheme,
            appLock = settings.appLock,
        )
    }
}
