/*
 * Reads the current NzbThemeProfile from a static composition local whose default throws, so a
 * provider must be set above the reader.
 */
@file:JvmName("DesignTokensKt")

package dev.calvelor.nzb720.core.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Returns the profile itself.
 */
val NzbThemeProfile.tokens: NzbThemeProfile
    get() = this

val LocalNzbThemeProfile: ProvidableCompositionLocal<NzbThemeProfile> = staticCompositionLocalOf {
    error("NzbThemeProfile is available only inside Nzb720Theme")
}
