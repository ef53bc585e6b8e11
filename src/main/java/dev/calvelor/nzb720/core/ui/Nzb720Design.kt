package dev.calvelor.nzb720.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Convenience access to the current design profile. */
object Nzb720Design {
    /**
     * Static local, so a profile change recomposes everything below the provider rather than only
     * readers.
     */
    val current: NzbThemeProfile
        @Composable @ReadOnlyComposable get() = LocalNzbThemeProfile.current
}
