/*
 * Models the stages of saving a theme: nothing pending, a save in progress, or a failed save. The
 * last two carry the theme and the attempt id.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.ui.DesignTheme

/** Commit outcome for a design-theme save attempt. */
sealed interface DesignThemeCommitState {
    data object Idle : DesignThemeCommitState

    data class Saving(
        val theme: DesignTheme,
        val attemptId: Long,
    ) : DesignThemeCommitState

    data class Failed(
        val theme: DesignTheme,
        val attemptId: Long,
    ) : DesignThemeCommitState
}
