/*
 * Builds the app's Material theming from three design profiles and one neutral chooser profile.
 * Nzb720Theme picks a profile by design and may replace its ambient accent with the device's
 * dynamic primary. It then hands the profile to NzbProfileTheme, which installs the Material
 * colour scheme, type and shapes and exposes the whole profile through LocalNzbThemeProfile. The
 * chooser host theme takes the same path with a neutral profile. Profiles are top-level values
 * built once, and variants are made with copy, so a change to a base profile also reaches what is
 * copied from it, such as the neutral profile.
 */
package dev.calvelor.nzb720.core.ui

import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Applies one design theme: its Material colours, type and shapes, and its profile through
 * [LocalNzbThemeProfile]. The design alone sets the palette ([usesDarkPalette] ignores the
 * system's dark setting); the device accent, where Android has one, only tints [ambientAccent].
 */
@Composable
fun Nzb720Theme(
    designTheme: DesignTheme,
    systemDark: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    // Each design maps to one profile; the system dark flag does not choose it.
    val profile = designProfile(designTheme)
    val context = LocalContext.current
    // Dynamic colour needs Android 12 (API 31, VERSION_CODES.S). Below that, or when it is turned
    // off, the profile is used unchanged.
    val tinted = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The device scheme's light or dark variant follows the design's usesDarkPalette, so a
        // dark design samples the dark dynamic primary.
        val device = if (designTheme.usesDarkPalette(systemDark)) {
            dynamicDarkColorScheme(context)
        } else {
            dynamicLightColorScheme(context)
        }
        // Only ambientAccent changes; the colour scheme, status colours and utility inks stay the
        // design's own.
        profile.copy(ambientAccent = device.primary)
    } else {
        profile
    }
    NzbProfileTheme(tinted, content)
}

/**
 * Theme of the startup chooser, before any design is chosen: the neutral palette that the launch
 * appearance names for the system's dark setting, with [ChooserComposition].
 */
@Composable
fun Nzb720ChooserHostTheme(
    systemDark: Boolean,
    content: @Composable () -> Unit,
) {
    // Asks for the launch appearance with no design chosen. Only a DARK result picks the dark
    // neutral palette; any other luminance gives the light one.
    val dark = resolveLaunchAppearance(null, systemDark).intrinsicLuminance == IntrinsicLuminance.DARK
    NzbProfileTheme(neutralProfile(dark), content)
}

@Composable
private fun NzbProfileTheme(profile: NzbThemeProfile, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = profile.colorScheme,
        typography = profile.typography,
        shapes = profile.shapes,
    ) {
        // The profile is provided inside MaterialTheme, so content reads both the Material values
        // and the full profile from one source.
        CompositionLocalProvider(LocalNzbThemeProfile provides profile, content = content)
    }
}

/**
 * Short labels (navigation, chips) follow the profile's label case: technical labels are set in
 * capitals, editorial ones capitalise each word, sentence labels stay as written.
 */
fun applyToShortLabel(labelCase: NzbLabelCase, label: String): String = when (labelCase) {
    NzbLabelCase.TECHNICAL -> label.uppercase(Locale.ROOT)
    // Splits on single spaces and titlecases the first character of each piece, so "active
    // downloads" becomes "Active Downloads". A double space yields an empty piece, which stays
    // empty, so the spacing survives.
    NzbLabelCase.EDITORIAL -> label.split(' ').joinToString(" ") { word ->
        word.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
    // Sentence labels are returned exactly as given, including their case.
    NzbLabelCase.SENTENCE -> label
}

/** The profile of [theme]; each design has exactly one, whatever the system's dark setting. */
internal fun designProfile(theme: DesignTheme): NzbThemeProfile = when (theme) {
    // The when has no else branch, so adding a DesignTheme stops compilation until it gets a
    // profile here.
    DesignTheme.ORBITAL_CONSOLE -> orbitalProfile
    DesignTheme.PRINTED_CONTROL_SHEET -> printedProfile
    DesignTheme.SOFT_UTILITY -> softProfile
}

/**
 * Radii are in dp and fill the Material shape slots from smallest to largest. A 0 gives square
 * corners, as in the printed profile's extraSmall.
 */
private fun rounded(extraSmall: Int, small: Int, medium: Int, large: Int, extraLarge: Int) = Shapes(
    extraSmall = RoundedCornerShape(extraSmall.dp),
    small = RoundedCornerShape(small.dp),
    medium = RoundedCornerShape(medium.dp),
    large = RoundedCornerShape(large.dp),
    extraLarge = RoundedCornerShape(extraLarge.dp),
)

/**
 * Takes the three colours as packed ARGB longs, in the order accent, container,
 * content-on-container.
 */
private fun pair(accent: Long, container: Long, onContainer: Long) =
    NzbSemanticPair(Color(accent), Color(container), Color(onContainer))

/** Telemetry and register numerals read as instrument labels in monospace. */
private fun Typography.withMonospaceLabels(): Typography = copy(
    labelLarge = labelLarge.copy(fontFamily = FontFamily.Monospace),
    labelMedium = labelMedium.copy(fontFamily = FontFamily.Monospace),
    labelSmall = labelSmall.copy(fontFamily = FontFamily.Monospace),
)

/** Printed titles are set like a printed sheet's: serif headings over plain body text. */
private fun Typography.withSerifHeadings(): Typography = copy(
    headlineLarge = headlineLarge.copy(fontFamily = FontFamily.Serif),
    headlineMedium = headlineMedium.copy(fontFamily = FontFamily.Serif),
    headlineSmall = headlineSmall.copy(fontFamily = FontFamily.Serif),
    titleLarge = titleLarge.copy(fontFamily = FontFamily.Serif),
    titleMedium = titleMedium.copy(fontFamily = FontFamily.Serif),
)

/**
 * Status colours of the dark palettes: light accents on deep containers, each pair readable on
 * its own container.
 */
private val darkSemantic = NzbSemanticColors(
    healthy = pair(0xFF5EE6B8, 0xFF0E3B30, 0xFFBFF7E3),
    information = pair(0xFF7FC8FF, 0xFF102E47, 0xFFD4ECFF),
    warning = pair(0xFFFFC861, 0xFF46340B, 0xFFFFE7B5),
    cached = pair(0xFFB49CFF, 0xFF2D2356, 0xFFE4DAFF),
    offline = pair(0xFF8C96AA, 0xFF222A3A, 0xFFD5DBE6),
    error = pair(0xFFFF6B7A, 0xFF4D1420, 0xFFFFD9DD),
    unknown = pair(0xFFA9B3C7, 0xFF1E2636, 0xFFDDE3EE),
    disabled = pair(0xFF5D667A, 0xFF1A2130, 0xFF8A93A6),
    focus = Color(0xFFB49CFF),
    selection = Color(0xFF5EE6B8),
    posterPlaceholder = Color(0xFF1B2335),
    posterScrim = Color(0xCC05070C),
)

/** Status colours of the light palettes: deep accents on pale containers. */
private val lightSemantic = NzbSemanticColors(
    healthy = pair(0xFF2E7D4F, 0xFFD5EEDD, 0xFF0B2A17),
    information = pair(0xFF2F65A3, 0xFFDCE8F7, 0xFF0E2440),
    warning = pair(0xFF8F5B00, 0xFFF8E5BF, 0xFF2E1E00),
    cached = pair(0xFF65589E, 0xFFE8E3F8, 0xFF221A45),
    offline = pair(0xFF62696F, 0xFFE4E8EB, 0xFF22272A),
    error = pair(0xFFB3261E, 0xFFF9DEDC, 0xFF410E0B),
    unknown = pair(0xFF6A7075, 0xFFE9ECEE, 0xFF25292C),
    disabled = pair(0xFF9EA4A8, 0xFFEDEFF1, 0xFF6A7075),
    focus = Color(0xFF65589E),
    selection = Color(0xFF2E7D72),
    posterPlaceholder = Color(0xFFDDE4EC),
    posterScrim = Color(0x99101816),
)

/** Dark cinematic telemetry: near-black blue surfaces, mint status and violet signal accents. */
private val orbitalProfile = NzbThemeProfile(
    id = DesignTheme.ORBITAL_CONSOLE,
    intrinsicLuminance = IntrinsicLuminance.DARK,
    colorScheme = darkColorScheme(
        primary = Color(0xFF5EE6B8),
        onPrimary = Color(0xFF00382A),
        primaryContainer = Color(0xFF0E4D3C),
        onPrimaryContainer = Color(0xFF9FF5D6),
        secondary = Color(0xFFB49CFF),
        onSecondary = Color(0xFF2A1463),
        secondaryContainer = Color(0xFF3A2A73),
        onSecondaryContainer = Color(0xFFE4DAFF),
        tertiary = Color(0xFF7FC8FF),
        onTertiary = Color(0xFF00324F),
        background = Color(0xFF10141C),
        onBackground = Color(0xFFE6EBF5),
        surface = Color(0xFF141A26),
        onSurface = Color(0xFFE6EBF5),
        surfaceVariant = Color(0xFF1E2638),
        onSurfaceVariant = Color(0xFFA9B3C7),
        surfaceContainerLowest = Color(0xFF0B0F16),
        surfaceContainerLow = Color(0xFF121824),
        surfaceContainer = Color(0xFF171E2C),
        surfaceContainerHigh = Color(0xFF1C2434),
        surfaceContainerHighest = Color(0xFF232C3E),
        outline = Color(0xFF4A5670),
        outlineVariant = Color(0xFF2A3347),
        error = Color(0xFFFF6B7A),
        onError = Color(0xFF4A0010),
        errorContainer = Color(0xFF5C1420),
        onErrorContainer = Color(0xFFFFD9DD),
        inverseSurface = Color(0xFFE6EBF5),
        inverseOnSurface = Color(0xFF171E2C),
    ),
    typography = Typography().withMonospaceLabels(),
    shapes = rounded(4, 8, 12, 16, 24),
    semantic = darkSemantic,
    spacing = NzbSpacing(pageGutter = 16.dp, pageVertical = 16.dp, section = 20.dp, cardInset = 16.dp, relatedRow = 10.dp),
    borders = NzbBorders(card = 1.dp, structuralRule = 1.dp, internalRule = 1.dp),
    depth = NzbDepth(card = 2.dp, navigation = 6.dp, sheet = 8.dp, dialog = 12.dp),
    motion = NzbMotion(quickMillis = 120, standardMillis = 220, deliberateMillis = 360),
    artwork = NzbArtworkTokens(frameBorder = 1.dp, contentInset = 8.dp),
    composition = OrbitalComposition,
    ambientAccent = Color(0xFFB49CFF),
    utility = NzbUtilityColors(
        orange = Color(0xFFFF9F5A),
        yellow = Color(0xFFFFD35C),
        green = Color(0xFF5EE6B8),
        violet = Color(0xFFB49CFF),
    ),
)

/** Warm paper, hard square rules and near-black ink, with a red-orange utility ink. */
private val printedProfile = NzbThemeProfile(
    id = DesignTheme.PRINTED_CONTROL_SHEET,
    intrinsicLuminance = IntrinsicLuminance.LIGHT,
    colorScheme = lightColorScheme(
        primary = Color(0xFF1F2A44),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFD9DEEA),
        onPrimaryContainer = Color(0xFF111827),
        secondary = Color(0xFFA63A12),
        onSecondary = Color(0xFFFFFFFF),
        secondaryContainer = Color(0xFFF6D9C9),
        onSecondaryContainer = Color(0xFF3D1303),
        tertiary = Color(0xFF2F5D3A),
        onTertiary = Color(0xFFFFFFFF),
        background = Color(0xFFF4F1EA),
        onBackground = Color(0xFF1A1A17),
        surface = Color(0xFFFBF8F1),
        onSurface = Color(0xFF1A1A17),
        surfaceVariant = Color(0xFFEAE3D3),
        onSurfaceVariant = Color(0xFF4A463C),
        surfaceContainerLowest = Color(0xFFFFFDF8),
        surfaceContainerLow = Color(0xFFF8F4EB),
        surfaceContainer = Color(0xFFF1ECE1),
        surfaceContainerHigh = Color(0xFFEBE5D8),
        surfaceContainerHighest = Color(0xFFE4DDCE),
        outline = Color(0xFF2A2820),
        outlineVariant = Color(0xFFB8AE98),
        error = Color(0xFFB3261E),
        onError = Color(0xFFFFFFFF),
        errorContainer = Color(0xFFF9DEDC),
        onErrorContainer = Color(0xFF410E0B),
        inverseSurface = Color(0xFF2A2820),
        inverseOnSurface = Color(0xFFF4F1EA),
    ),
    typography = Typography().withSerifHeadings().withMonospaceLabels(),
    shapes = rounded(0, 2, 2, 4, 4),
    semantic = lightSemantic.copy(
        posterPlaceholder = Color(0xFFE4DCC8),
        selection = Color(0xFFA63A12),
        focus = Color(0xFF1F2A44),
    ),
    spacing = NzbSpacing(pageGutter = 16.dp, pageVertical = 20.dp, section = 24.dp, cardInset = 14.dp, relatedRow = 8.dp),
    borders = NzbBorders(card = 1.5.dp, structuralRule = 2.dp, internalRule = 1.dp),
    depth = NzbDepth(card = 0.dp, navigation = 0.dp, sheet = 2.dp, dialog = 4.dp),
    motion = NzbMotion(quickMillis = 90, standardMillis = 160, deliberateMillis = 240),
    artwork = NzbArtworkTokens(frameBorder = 1.5.dp, contentInset = 6.dp),
    composition = PrintedComposition,
    ambientAccent = Color(0xFFA63A12),
    utility = NzbUtilityColors(
        orange = Color(0xFFC8551B),
        yellow = Color(0xFFC99700),
        green = Color(0xFF2F5D3A),
        violet = Color(0xFF5B4A8A),
    ),
)

/** Calm tactile surfaces: soft rounded cards on a cool canvas with seafoam, coral and lavender. */
private val softProfile = NzbThemeProfile(
    id = DesignTheme.SOFT_UTILITY,
    intrinsicLuminance = IntrinsicLuminance.LIGHT,
    colorScheme = lightColorScheme(
        primary = Color(0xFF2E7D72),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFC8EDE5),
        onPrimaryContainer = Color(0xFF0B2F2A),
        secondary = Color(0xFFB5523F),
        onSecondary = Color(0xFFFFFFFF),
        secondaryContainer = Color(0xFFFFDAD2),
        onSecondaryContainer = Color(0xFF3E0F06),
        tertiary = Color(0xFF6E5FA8),
        onTertiary = Color(0xFFFFFFFF),
        tertiaryContainer = Color(0xFFE6E0FA),
        onTertiaryContainer = Color(0xFF221A45),
        background = Color(0xFFE8EEF6),
        onBackground = Color(0xFF1B2421),
        surface = Color(0xFFF7F9FC),
        onSurface = Color(0xFF1B2421),
        surfaceVariant = Color(0xFFE1E8EE),
        onSurfaceVariant = Color(0xFF4E5A56),
        surfaceContainerLowest = Color(0xFFFFFFFF),
        surfaceContainerLow = Color(0xFFF3F6FA),
        surfaceContainer = Color(0xFFEEF2F8),
        surfaceContainerHigh = Color(0xFFE8EDF4),
        surfaceContainerHighest = Color(0xFFE2E8F0),
        outline = Color(0xFF7E8A86),
        outlineVariant = Color(0xFFC9D3CF),
        error = Color(0xFFB3261E),
        onError = Color(0xFFFFFFFF),
        errorContainer = Color(0xFFF9DEDC),
        onErrorContainer = Color(0xFF410E0B),
        inverseSurface = Color(0xFF2B3431),
        inverseOnSurface = Color(0xFFEEF2F8),
    ),
    typography = Typography(),
    shapes = rounded(8, 12, 16, 24, 28),
    semantic = lightSemantic,
    spacing = NzbSpacing(pageGutter = 20.dp, pageVertical = 20.dp, section = 24.dp, cardInset = 18.dp, relatedRow = 12.dp),
    borders = NzbBorders(card = 0.dp, structuralRule = 1.dp, internalRule = 1.dp),
    depth = NzbDepth(card = 1.dp, navigation = 3.dp, sheet = 4.dp, dialog = 6.dp),
    motion = NzbMotion(quickMillis = 140, standardMillis = 260, deliberateMillis = 420),
    artwork = NzbArtworkTokens(frameBorder = 0.dp, contentInset = 10.dp),
    composition = SoftComposition,
    ambientAccent = Color(0xFF6E5FA8),
    utility = NzbUtilityColors(
        orange = Color(0xFFD9734E),
        yellow = Color(0xFFC99A2E),
        green = Color(0xFF2E7D72),
        violet = Color(0xFF6E5FA8),
    ),
)

/**
 * The brand-neutral chooser profile: grey surfaces and a slate accent, so no design is favoured
 * before one is picked. Its id is the design of the same luminance, as the profile requires.
 */
private fun neutralProfile(dark: Boolean): NzbThemeProfile {
    // The neutral profile keeps the spacing, depth, motion, artwork, utility inks, status colours,
    // luminance and id of the design with the matching luminance: orbital when dark, soft when
    // light.
    val base = if (dark) orbitalProfile else softProfile
    val scheme: ColorScheme = if (dark) {
        // Only the listed roles are set; every other role keeps Material's default dark value, not
        // the orbital one.
        darkColorScheme(
            primary = Color(0xFFB8C7D6),
            onPrimary = Color(0xFF22313F),
            primaryContainer = Color(0xFF394857),
            onPrimaryContainer = Color(0xFFD6E3F0),
            background = Color(0xFF121314),
            surface = Color(0xFF1A1B1D),
            surfaceContainer = Color(0xFF202124),
            surfaceContainerHigh = Color(0xFF2A2B2E),
            onSurface = Color(0xFFE4E4E6),
            onSurfaceVariant = Color(0xFFB4B6BA),
            outline = Color(0xFF7A7D82),
            outlineVariant = Color(0xFF3D3F43),
        )
    } else {
        // Likewise, unlisted roles keep Material's default light values, not the soft ones.
        lightColorScheme(
            primary = Color(0xFF3D5368),
            onPrimary = Color(0xFFFFFFFF),
            primaryContainer = Color(0xFFD6E3F0),
            onPrimaryContainer = Color(0xFF101D29),
            background = Color(0xFFFAFAFA),
            surface = Color(0xFFFFFFFF),
            surfaceContainer = Color(0xFFF1F1F2),
            surfaceContainerHigh = Color(0xFFEAEAEC),
            onSurface = Color(0xFF1B1C1E),
            onSurfaceVariant = Color(0xFF4A4C50),
            outline = Color(0xFF75777C),
            outlineVariant = Color(0xFFC8C9CC),
        )
    }
    // ambientAccent is taken from the neutral scheme's primary, so the chooser carries no design's
    // accent. Plain Typography drops orbital's monospace labels, and fixed shapes and borders
    // replace those of the base design.
    return base.copy(
        colorScheme = scheme,
        typography = Typography(),
        shapes = rounded(4, 8, 12, 16, 24),
        borders = NzbBorders(card = 1.dp, structuralRule = 1.dp, internalRule = 1.dp),
        composition = ChooserComposition,
        ambientAccent = scheme.primary,
    )
}
