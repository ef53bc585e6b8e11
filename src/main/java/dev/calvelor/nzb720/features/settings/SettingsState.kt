/*
 * Holds one immutable snapshot of the user's settings, defaulting to the system theme, dynamic
 * color on, no design theme, and default-built nested preference groups.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.ui.DesignTheme

data class SettingsState(
    val designTheme: DesignTheme? = null,
    val theme: ThemePreference = ThemePreference.SYSTEM,
    val dynamicColor: Boolean = true,
    val dashboard: DashboardPreferences = DashboardPreferences(),
    val privacy: PrivacySettings = PrivacySettings(),
    val appLock: AppLockSettings = AppLockSettings(),
    val cache: CacheSettings = CacheSettings(),
)
