@file:JvmName("DesignThemeKt")

package dev.calvelor.nzb720.core.ui

/** Map a design to its launch appearance; without a design, fall back to a neutral one. */
fun resolveLaunchAppearance(
    designTheme: DesignTheme?,
    systemDark: Boolean,
): LaunchAppearance = when (designTheme) {
    // Without a chosen design, only the system dark setting picks the neutral variant.
    null -> if (systemDark) LaunchAppearance.NEUTRAL_DARK else LaunchAppearance.NEUTRAL_LIGHT
    // The when is exhaustive with no else, so a new DesignTheme fails to compile until it is
    // mapped here.
    DesignTheme.ORBITAL_CONSOLE -> LaunchAppearance.ORBITAL_DARK
    DesignTheme.PRINTED_CONTROL_SHEET -> LaunchAppearance.PRINTED_LIGHT
    DesignTheme.SOFT_UTILITY -> LaunchAppearance.SOFT_LIGHT
}

/**
 * Whether the design's intrinsic luminance is dark; [preferredDark] does not affect the result.
 */
@Suppress("UNUSED_PARAMETER")
fun DesignTheme.usesDarkPalette(preferredDark: Boolean): Boolean =
    intrinsicLuminance == IntrinsicLuminance.DARK
