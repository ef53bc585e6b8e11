/*
 * Groups appearance and app-lock settings with a format version; the defaults give system theme,
 * dynamic color on and app lock off.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.ui.DesignTheme

data class BootstrapSettingsSnapshot(
    val formatVersion: Int = 1,
    val designTheme: DesignTheme? = null,
    val theme: ThemePreference = ThemePreference.SYSTEM,
    val dynamicColor: Boolean = true,
    val appLock: AppLockSettings = AppLockSettings(),
)
