/*
 * Bundles all token groups for one selectable theme and validates them together at construction,
 * so an inconsistent combination throws IllegalArgumentException before anything renders. The flat
 * getters forward to the nested groups so callers need not know which group owns a value.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The resolved set of design decisions for one selectable theme. */
data class NzbThemeProfile(
    val id: DesignTheme,
    val intrinsicLuminance: IntrinsicLuminance,
    val colorScheme: ColorScheme,
    val typography: Typography,
    val shapes: Shapes,
    val semantic: NzbSemanticColors,
    val spacing: NzbSpacing,
    val borders: NzbBorders,
    val depth: NzbDepth,
    val motion: NzbMotion,
    val artwork: NzbArtworkTokens,
    val composition: NzbCompositionStrategies,
    val ambientAccent: Color,
    val utility: NzbUtilityColors,
) {
    /**
     * Alias of id; both return the same theme.
     */
    val theme: DesignTheme
        get() = id

    init {
        // Keeps the stored luminance from drifting away from the value the theme itself declares.
        require(id.intrinsicLuminance == intrinsicLuminance) {
            "Profile luminance must match its stable design identity"
        }
        // A zero or negative side, such as 0 by 9, would give no usable artwork ratio.
        require(artwork.aspectWidth > 0 && artwork.aspectHeight > 0) {
            "Artwork ratio must be positive"
        }
        // A spacing that overrides the 48dp default with something smaller, such as 40dp, fails
        // here.
        require(spacing.minimumTouchTarget >= 48.dp) {
            "Interactive targets must remain at least 48dp"
        }
    }

    val pageHorizontalPadding: Dp
        get() = spacing.pageGutter
    val pageVerticalPadding: Dp
        get() = spacing.pageVertical
    val sectionSpacing: Dp
        get() = spacing.section
    val cardPadding: Dp
        get() = spacing.cardInset
    val cardElevation: Dp
        get() = depth.card
    val dialogElevation: Dp
        get() = depth.dialog
    val ruleThickness: Dp
        get() = borders.structuralRule
    val cardBorderWidth: Dp
        get() = borders.card
    val navigationElevation: Dp
        get() = depth.navigation
    val utilityOrange: Color
        get() = utility.orange
    val utilityYellow: Color
        get() = utility.yellow
    /**
     * Computed from the label case rather than stored: every case except SENTENCE turns compact
     * telemetry on.
     */
    val compactTelemetry: Boolean
        get() = composition.labelCase != NzbLabelCase.SENTENCE
}
