package dev.calvelor.nzb720

import dev.calvelor.nzb720.features.settings.SettingsState
import kotlinx.coroutines.flow.FlowCollector

/** Collects saved settings into the root scene and forwards the values Activity must own. */
internal class SettingsStateCollector(private val activity: MainActivity) :
    FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        // The newest bootstrap snapshot is read on each emission, so a bootstrap change alone does
        // not refresh this merge; BootstrapSnapshotCollector covers that direction.
        val settings = value.withBootstrap(activity.bootstrapSettingsStore.snapshot.value)
        activity.rootSettings.value = settings
        // Runs after rootSettings is written, so startup inputs never lead the published settings.
        activity.startupCoordinator.updateInputs(
            designTheme = settings.designTheme,
            appLock = settings.appLock,
        )
    }
}
