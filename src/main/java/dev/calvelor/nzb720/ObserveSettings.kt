/*
 * Suspends while collecting the settings store, merging the current bootstrap snapshot into each
 * value before publishing it to the Activity.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.integration.OperationalUiDependencies

/** Observes normal settings and forwards the values that Activity must own. */
internal suspend fun observeSettings(dependencies: OperationalUiDependencies, activity: MainActivity) {
    dependencies.settingsStore.settings.collect {
        // Reads the snapshot's value at this moment, so a later bootstrap change does not re-run
        // this block.
        val settings = it.withBootstrap(activity.bootstrapSettingsStore.snapshot.value)
        activity.rootSettings.value = settings
        activity.startupCoordinator.updateInputs(
            designTheme = settings.designTheme,
            appLock = settings.appLock,
        )
    }
}
