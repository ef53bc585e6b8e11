/*
 * Exposes the current theme selection and the save status as state flows, with a suspending commit
 * that reports success or failure as a Result.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.ui.DesignTheme

import kotlinx.coroutines.flow.StateFlow

/**
 * Persists and observes the user's design-theme selection.
 */
interface DesignThemeSelectionStore {
    val selection: StateFlow<DesignTheme?>
    val designCommitState: StateFlow<DesignThemeCommitState>
    suspend fun commitDesignTheme(theme: DesignTheme): Result<Unit>
}
