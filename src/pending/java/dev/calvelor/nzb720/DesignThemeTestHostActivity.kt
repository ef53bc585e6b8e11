package dev.calvelor.nzb720

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.testSlug
import dev.calvelor.nzb720.features.settings.AppLockGate

internal const val HOST_CHOOSER_ROOT = "design-theme-host-chooser"
internal const val HOST_LOCK_ROOT = "design-theme-host-lock"

/**
 * The tag carries the theme slug, so a test can check which theme is active by finding this node.
 */
internal fun activeThemeTag(theme: DesignTheme): String = "design-theme-host-active-${theme.testSlug()}"

@Composable
private fun TestHostLockGate(onUnlock: () -> Unit) {
    // Wraps the real lock gate in a tagged full-size box so tests can find the lock screen by
    // HOST_LOCK_ROOT.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag(HOST_LOCK_ROOT),
        contentAlignment = Alignment.TopStart,
    ) {
        AppLockGate(onUnlock)
    }
}
