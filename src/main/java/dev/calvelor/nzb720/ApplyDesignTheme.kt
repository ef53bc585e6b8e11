package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.ui.DesignTheme

/** Persists the chosen design theme together with the current bootstrap appearance. */
internal suspend fun MainActivity.applyDesignTheme(designTheme: DesignTheme): Result<Unit> {
    // Theme and dynamic color are copied from the current snapshot so this commit changes only the
    // design theme.
    val currentAppearance = bootstrapSettingsStore.snapshot.value
    return bootstrapSettingsStore.commitAppearance(
        designTheme = designTheme,
        appTheme = currentAppearance.theme,
        dynamicColor = currentAppearance.dynamicColor,
    )
}
