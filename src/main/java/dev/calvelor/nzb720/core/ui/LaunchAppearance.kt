package dev.calvelor.nzb720.core.ui

/**
 * Appearance used at launch: a light or dark color family without any design-specific
 * semantic token.
 */
enum class LaunchAppearance(val intrinsicLuminance: IntrinsicLuminance) {
    /**
     * Neutral entries are used only when no design is chosen yet.
     */
    NEUTRAL_LIGHT(IntrinsicLuminance.LIGHT),
    NEUTRAL_DARK(IntrinsicLuminance.DARK),
    ORBITAL_DARK(IntrinsicLuminance.DARK),
    PRINTED_LIGHT(IntrinsicLuminance.LIGHT),
    SOFT_LIGHT(IntrinsicLuminance.LIGHT),
}
