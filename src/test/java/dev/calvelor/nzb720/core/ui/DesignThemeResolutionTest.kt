/*
 * Checks how the launch appearance is chosen from an optional design theme and the system night
 * mode. With no theme, the night flag picks between the neutral pair. Every theme maps to one
 * fixed appearance whose luminance matches the theme's own, whatever the flag says.
 */
package dev.calvelor.nzb720.core.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class DesignThemeResolutionTest {
    @Test
    fun launchAppearanceFollowsTheDesignAndNightModeOnlyWithoutOne() {
        // Without a design only night mode decides, and only between the neutral appearances.
        assertEquals(LaunchAppearance.NEUTRAL_LIGHT, resolveLaunchAppearance(null, systemDark = false))
        assertEquals(LaunchAppearance.NEUTRAL_DARK, resolveLaunchAppearance(null, systemDark = true))
        val expected = mapOf(
            DesignTheme.ORBITAL_CONSOLE to LaunchAppearance.ORBITAL_DARK,
            DesignTheme.PRINTED_CONTROL_SHEET to LaunchAppearance.PRINTED_LIGHT,
            DesignTheme.SOFT_UTILITY to LaunchAppearance.SOFT_LIGHT,
        )
        for (theme in DesignTheme.entries) {
            for (night in listOf(false, true)) {
                val appearance = resolveLaunchAppearance(theme, night)
                assertEquals(expected[theme], appearance)
                // A chosen design keeps its own luminance whatever the night mode says.
                assertEquals(theme.intrinsicLuminance, appearance.intrinsicLuminance)
                // usesDarkPalette must agree with the intrinsic luminance for both flag values, so
                // a light design stays light at night and a dark one stays dark by day.
                assertEquals(theme.intrinsicLuminance == IntrinsicLuminance.DARK, theme.usesDarkPalette(night))
            }
        }
    }
}
