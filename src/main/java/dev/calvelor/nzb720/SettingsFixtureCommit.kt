/*
 * Adapts the activity's design-theme commit into a suspend function and returns the activity's
 * Result unchanged.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.ui.DesignTheme

internal class SettingsFixtureCommit(
    private val activity: DesignThemeTestHostActivity
) : suspend (DesignTheme) -> Result<Unit> {
    override suspend fun invoke(designTheme: DesignTheme): Result<Unit> =
        activity.commitDesignTheme(designTheme)
}
